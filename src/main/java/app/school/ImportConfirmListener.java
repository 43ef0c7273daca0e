/*
 * Positive button of the absence import review (AttendanceSync.read): puts the changed values from
 * the sheet into the edited absences, selects their students for review, and redraws the
 * attendance page with the same state. Nothing is sent from here.
 */
package app.school;

import android.content.DialogInterface;

import com.amintech.demo.MainActivity;

import java.util.Map;

public final class ImportConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * Student code to the new absence days, in file order.
     */
    public final Map changes;
    public final String schoolName;
    public final Map absenceFlags;
    public final int week;
    public final ValidationResult book;
    public final int term;
    public final int variant;
    public final boolean preview;

    public ImportConfirmListener(MainActivity activity, Map changes, String schoolName, Map absenceFlags, int week, ValidationResult book, int term, int variant, boolean preview) {
        this.activity = activity;
        this.changes = changes;
        this.schoolName = schoolName;
        this.absenceFlags = absenceFlags;
        this.week = week;
        this.book = book;
        this.term = term;
        this.variant = variant;
        this.preview = preview;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.absenceDays.putAll(changes);
        activity.selectedCodes.addAll(changes.keySet());
        activity.renderAttendancePage(schoolName, absenceFlags, week, book, term, variant, preview);
    }
}
