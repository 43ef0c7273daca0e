/*
 * Turns a choice in a list dialog into a fresh render of the attendance page. The stored query,
 * params, mode, callback and flag are passed on together with the chosen value.
 */
package app.school;

import android.content.DialogInterface;

import com.amintech.demo.MainActivity;

import java.util.Map;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String query;
    public final Map params;
    public final int mode;
    public final ValidationResult callback;
    public final boolean flag;

    /**
     * The parameter order differs from the field order, so callers pass mode and callback first.
     */
    public DialogChoiceListener(final int mode, final ValidationResult callback, final MainActivity activity, final String query, final Map params, final boolean flag) {
        this.activity = activity;
        this.query = query;
        this.params = params;
        this.mode = mode;
        this.callback = callback;
        this.flag = flag;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The clicked index picks one of six fixed values, e.g. which = 3 gives 30; an index
        // outside 0 to 5 throws ArrayIndexOutOfBoundsException. The argument before it is always 0.
        activity.renderAttendancePage(query, params, mode, callback, 0, new int[] { 10, 15, 20, 30, 40, 50 }[which], this.flag);
    }
}
