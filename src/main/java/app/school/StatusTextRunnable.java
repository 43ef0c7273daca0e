/*
 * Writes a progress message for one stage into the activity's status line, taking the stage label
 * from the first column of SchoolApiClient.stageTable. Mode 0 reports a download step out of 18,
 * and any other mode a retry attempt out of 3.
 */
package app.school;

import android.widget.TextView;

import com.amintech.demo.MainActivity;

public final class StatusTextRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int token;
    public final int attempt;
    public final int index;

    @Override // java.lang.Runnable
    public final void run() {
        TextView statusView = activity.statusView;
        switch (mode) {
            case 0:
                // A runnable whose token differs from the activity's current batchSize does
                // nothing, and so does one run when there is no status view.
                if (statusView != null && this.token == activity.batchSize) {
                    statusView.setText("جاري التنزيل " + attempt + " من 18: " + SchoolApiClient.stageTable[index][0]);
                    break;
                }
                break;
            default:
                if (statusView != null && this.token == activity.batchSize) {
                    statusView.setText("محاولة " + attempt + " من 3: " + SchoolApiClient.stageTable[index][0]);
                    break;
                }
                break;
        }
    }

    public StatusTextRunnable(MainActivity activity, int token, int attempt, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
        this.attempt = attempt;
        this.index = index;
    }
}
