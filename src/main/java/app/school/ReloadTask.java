/*
 * Uploads a week's absences after the user confirms (ConfirmClickListener2, from AttendanceSync):
 * the selected values of the snapshot go to the site class by class, checked by a read after each
 * send, and the page is redrawn afterwards (StateRestoreTask). The upload is job H2's.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ReloadTask implements ResultCallback {
    public final MainActivity activity;
    public final int operationId;
    public final ValidationResult book;
    public final String schoolName;
    public final CachedBatch session;
    public final int week;
    public final ValidationResult snapshot;
    public final LinkedHashMap values;
    public final Map absenceFlags;
    public final int term;
    public final int variant;

    public ReloadTask(MainActivity activity, int operationId, ValidationResult book, String schoolName, CachedBatch session, int week, ValidationResult snapshot, LinkedHashMap values, Map absenceFlags, int term, int variant) {
        this.activity = activity;
        this.operationId = operationId;
        this.book = book;
        this.schoolName = schoolName;
        this.session = session;
        this.week = week;
        this.snapshot = snapshot;
        this.values = values;
        this.absenceFlags = absenceFlags;
        this.term = term;
        this.variant = variant;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("H2");
    }
}
