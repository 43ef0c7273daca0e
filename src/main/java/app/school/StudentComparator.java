/*
 * Comparator over student JSONObjects that orders by StudentJson.sortRank and falls back to a
 * GradeComparator on equal ranks.
 */
package app.school;

import java.util.Comparator;

import org.json.JSONObject;

/** Orders students by their sort rank, falling back to {@code fallback} on ties. */
public final class StudentComparator implements Comparator {
    public final boolean descending;
    public final GradeComparator fallback;

    public StudentComparator(boolean descending, GradeComparator tieBreaker) {
        this.descending = descending;
        fallback = tieBreaker;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        JSONObject p1 = (JSONObject) o1, p2 = (JSONObject) o2;
        boolean direction = descending;
        // The direction is passed into sortRank rather than by reversing the result, so comparison
        // is always ascending by rank.
        int r = Integer.compare(StudentJson.sortRank(p1, direction), StudentJson.sortRank(p2, direction));
        return r != 0 ? r : fallback.compare(p1, p2);
    }
}
