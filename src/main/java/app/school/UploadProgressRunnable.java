/*
 * Shows a short toast with the given percentage appended to a fixed message. The value is not
 * clamped, and Toast needs the main thread.
 */
package app.school;

import android.widget.Toast;

import com.amintech.demo.MainActivity;

public final class UploadProgressRunnable implements Runnable {
    public final MainActivity activity;
    public final int percent;

    public UploadProgressRunnable(MainActivity mainActivity, int p) {
        this.activity = mainActivity;
        this.percent = p;
    }

    @Override public void run() {
        Toast.makeText(activity, "جارٍ رفع الإيصال " + percent + "%", Toast.LENGTH_SHORT).show();
    }
}
