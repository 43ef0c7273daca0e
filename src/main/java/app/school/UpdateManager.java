/*
 * The app's own updates: checks the update feed, keeps the newest published update, downloads it
 * and hands the checked file to the installer; the update button shows its state.
 */
package app.school;

import android.widget.Toast;

import com.amintech.demo.MainActivity;

import java.io.File;

public final class UpdateManager {
    public MainActivity activity;
    public boolean busy;
    public boolean inProgress;
    public boolean downloading;
    public UpdateInfo pendingUpdate;
    public File downloadedFile;

    public final void checkForUpdate(boolean visible) {
        throw new UnsupportedOperationException("K1");
    }

    public final void installApk() {
        throw new UnsupportedOperationException("K1");
    }

    public final void updateButton() {
        throw new UnsupportedOperationException("K1");
    }

    public final String getVersionName() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public final void showMessage(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
