/*
 * Any nonzero action shows a fixed, long-duration toast, while zero opens the activity's
 * pending-requests view.
 */
package app.school;

import android.widget.Toast;

import com.amintech.demo.MainActivity;

public final class ActionRunnable2 implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActionRunnable2(MainActivity mainActivity, int mode) {
        this.action = mode;
        this.activity = mainActivity;
    }

    @Override public void run() {
        int i = this.action;
        MainActivity mainActivity = this.activity;
        if (i != 0) {
            Toast.makeText(mainActivity, "تم رفع الإيصال، وفي انتظار مراجعة المطور", Toast.LENGTH_LONG).show();
        } else {
            mainActivity.showPendingRequests();
        }
    }
}
