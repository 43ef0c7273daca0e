/*
 * Routes a button click to one of two actions chosen by mode. Mode 0 asks the activity to download
 * a report for the stored string and index; any other mode runs the Runnable found at that index
 * in the stored list. Exceptions from the Runnable are caught and shown through the activity's
 * error dialog, while the downloadReport path has no such guard.
 */
package app.school;

import android.view.View;

import com.amintech.demo.MainActivity;

import java.util.List;

// callbacks
public final class IndexedButtonListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * A String in mode 0; in any other mode, a List whose element at index must be a Runnable.
     */
    public final Object data;
    public final int index;

    public IndexedButtonListener(MainActivity activity, Object data, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                String s = (String) data;
                activity.downloadReport(s, index);
                return;
            }
            default: {
                List list = (List) data;
                activity.getClass();
                try {
                    ((Runnable) list.get(index)).run();
                    return;
                } catch (Exception e) {
                    activity.showErrorDialog(e);
                    return;
                }
            }
        }
    }
}
