/*
 * Row of grade cells with a name, a code and a changeable weight. Each column array is added by
 * reference, so changes to a cell array are seen by the caller too.
 */
package app.school;

import java.util.ArrayList;

public final class GradeRow {
    public final ArrayList<String[]> cells = new ArrayList<>();
    public float weight;
    public final String code;
    public final String name;

    public GradeRow(String name, String cod, float weight1, String[][] cols) {
        this.name = name;
        code = cod;
        weight = weight1;
        for (String[] c : cols) { cells.add(c); }
    }
}
