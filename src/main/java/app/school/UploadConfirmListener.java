/*
 * Dialog button listener that starts an AbsenceUploadTask through the activity's runSafely, using all the
 * state captured at construction, unless it was built as cancelled. The button index is ignored,
 * so the same action runs for whichever button it is attached to.
 */
package app.school;

import android.content.DialogInterface;

import com.amintech.demo.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UploadConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * When true the click does nothing, so the same class can serve a dismiss button.
     */
    public final boolean cancelled;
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

    public UploadConfirmListener(MainActivity activity, boolean cancelled, int operationId, ValidationResult book, String schoolName, CachedBatch session, int week, ValidationResult snapshot, LinkedHashMap values, Map absenceFlags, int term, int variant) {
        this.activity = activity;
        this.cancelled = cancelled;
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

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        if (this.cancelled) {
            return;
        }
        // Every captured field except cancelled is forwarded in constructor order; cancelled only
        // decides whether the call happens.
        activity.runSafely(new AbsenceUploadTask(activity, this.operationId, this.book, this.schoolName, this.session, this.week, this.snapshot, this.values, this.absenceFlags, this.term, this.variant));
    }
}
