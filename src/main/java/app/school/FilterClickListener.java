/*
 * Toggles a select-all over the finished entries of a ValidationResult, then redraws the
 * attendance page. On each click it checks whether the student code of every done entry is already
 * in the activity's shared selectedCodes set. If so it clears the set; otherwise it adds all done
 * codes. renderAttendancePage then repaints with the unchanged key, params, mode, index, count and
 * refresh flag.
 */
package app.school;

import android.view.View;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class FilterClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ValidationResult selection;
    public final String key;
    public final Map params;
    public final int mode;
    public final int index;
    public final int count;
    public final boolean refresh;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Set seen = activity.selectedCodes;
        boolean allSelected = true;
        // Entries that are not done are ignored; with no done entries allSelected stays true, so a
        // click clears the set.
        for (PendingRequest entry : selection.items) {
            if (entry.done && !seen.contains(entry.session.code)) {
                allSelected = false;
                break;
            }
        }

        if (allSelected) {
            // This empties the whole shared set, including names that are not part of this
            // selection.
            seen.clear();
        } else {
            for (PendingRequest entry : selection.items) {
                if (entry.done) {
                    seen.add(entry.session.code);
                }
            }
        }

        activity.renderAttendancePage(key, params, mode, selection, index, count, refresh);
    }

    public FilterClickListener(MainActivity activity, String key, Map params, int mode, ValidationResult selection, int index, int count, boolean isFilterApplied) {
        this.activity = activity;
        this.selection = selection;
        this.key = key;
        this.params = params;
        this.mode = mode;
        this.index = index;
        this.count = count;
        this.refresh = isFilterApplied;
    }
}
