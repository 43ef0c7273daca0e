/*
 * The paper view's data for the class register sheet: its own copy of the columns, with a title,
 * a note and a checked flag per column, starting from each column's heading.
 */
package app.school;

import java.util.ArrayList;

public final class SheetData {
    public final ArrayList<ColumnSpec> columns;
    public final String[] columnTitles;
    public final String[] columnNotes;
    public final boolean[] checked;

    public SheetData(ArrayList<ColumnSpec> columns) {
        this.columns = columns;
        this.columnTitles = new String[columns.size()];
        this.columnNotes = new String[columns.size()];
        this.checked = new boolean[columns.size()];
        for (int i = 0; i < columnTitles.length; i++) {
            columnTitles[i] = columns.get(i).title;
            columnNotes[i] = "";
        }
    }
}
