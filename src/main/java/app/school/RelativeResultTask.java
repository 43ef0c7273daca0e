/*
 * Reports, on the UI thread, how the request to create a student's relative record ended: the
 * site's reply, or the error that stopped it.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class RelativeResultTask implements Runnable {
    public final MainActivity activity;
    public final String reply;
    public final Exception error;
    public final String requestId;
    public final int code;
    public final String label;

    public RelativeResultTask(MainActivity activity, String reply, Exception error, String requestId, int code, String label) {
        this.activity = activity;
        this.reply = reply;
        this.error = error;
        this.requestId = requestId;
        this.code = code;
        this.label = label;
    }

    @Override
    public void run() {
        activity.busy = false;
        if (activity.isFinishing()) return;
        if (error != null) {
            activity.showMessage(label, "ما اتسجلش: " + ErrorFormatter.format(error));
        } else {
            activity.showMessage(label, "اتسجل برقم " + reply.trim());
        }
    }
}
