/*
 * Orders student JSON records by StudentJson.sortName, puts records with an empty sort name after
 * all named ones, and breaks ties with gradeComparator. Arguments that are not JSONObject fail the
 * cast.
 */
package app.school;

import java.util.Comparator;

import org.json.JSONObject;

public final class NameOrderComparator implements Comparator {
    @Override public final int compare(Object left, Object right) {
        JSONObject a = (JSONObject) left; JSONObject b = (JSONObject) right; String first = StudentJson.sortName(a), second = StudentJson.sortName(b);
        if (first.isEmpty() != second.isEmpty()) return first.isEmpty() ? 1 : -1;
        int result = first.compareTo(second); return result != 0 ? result : gradeComparator.compare(a, b);
    }

    public final GradeComparator gradeComparator;

    public NameOrderComparator(GradeComparator gradeComparator) { this.gradeComparator = gradeComparator; }
}
