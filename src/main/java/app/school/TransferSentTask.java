/*
 * Shows on the UI thread the outcome of sending a transfer request (BackgroundTask 12): clears the
 * busy flag that the send set, then replaces the "sending" page with the request number or the
 * unconfirmed message, and a button back to student affairs.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class TransferSentTask implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final String schoolId;

    public TransferSentTask(MainActivity activity, String message, String schoolId, int action) {
        this.activity = activity;
        this.message = message;
        this.schoolId = schoolId;
    }

    @Override
    public final void run() {
        activity.busy = false;
        if (activity.isFinishing()) return;
        activity.getSchoolDisplayName(schoolId);
        activity.showPage("تسجيل طلب نقل");
        activity.addTextView(message, 15, activity.textColor, true);
        activity.addButton2("رجوع لشؤون الطلبة", new ActionTask2(activity, schoolId, 6));
    }
}
