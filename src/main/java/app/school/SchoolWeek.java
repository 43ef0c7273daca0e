
package app.school;

/**
 * One school week of the ministry's absence calendar: its number, first and last day and name;
 * the constructor stores them without checking.
 */
public final class SchoolWeek {
    public final int weekNo;
    public final String fromDate;
    public final String toDate;
    public final String name;

    public SchoolWeek(int weekNo, String fromDate, String toDate, String name) {
        this.weekNo = weekNo;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.name = name;
    }
}
