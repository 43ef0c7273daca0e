/*
 * A sheet row that was skipped: its 1-based row number and the reason.
 */
package app.school;

public final class RowIssue {
    public final String reason;
    public final int row;

    public RowIssue(String reason, int row) {
        this.reason = reason;
        this.row = row;
    }
}
