/*
 * Orders student JSON records by StudentJson.birthDate (the "age" order, oldest first), puts
 * records with no birth date after all dated ones, and breaks ties with gradeComparator.
 * Arguments that are not JSONObject fail the cast.
 */
package app.school;

import java.util.Comparator;

import org.json.JSONObject;

public final class NameOrderComparator implements Comparator {
    @Override public final int compare(Object left, Object right) {
        JSONObject a = (JSONObject) left; JSONObject b = (JSONObject) right; String first = StudentJson.birthDate(a), second = StudentJson.birthDate(b);
        if (first.isEmpty() != second.isEmpty()) return first.isEmpty() ? 1 : -1;
        int result = first.compareTo(second); return result != 0 ? result : gradeComparator.compare(a, b);
    }

    public final GradeComparator gradeComparator;

    public NameOrderComparator(GradeComparator gradeComparator) { this.gradeComparator = gradeComparator; }
}
