/*
 * The app's own updates: checks the update feed, keeps the newest published update, downloads it
 * and hands the checked file to the installer; the update button shows its state.
 */
package app.school;

import org.json.JSONObject;

import android.widget.TextView;

import android.content.Intent;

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
    // The about page's update button, whose text follows the state.
    public TextView button;

    public UpdateManager(MainActivity activity) {
        this.activity = activity;
    }

    // Reads the update feed of the maker's service in the background; UpdateChecker.parseUpdate
    // decides, TaskRunnable2 0 keeps the result, and a refusal is shown when the check was asked for.
    public final void checkForUpdate(boolean visible) {
        if (busy) return;
        busy = true;
        inProgress = true;
        updateButton();
        new Thread(() -> {
            try {
                JSONObject feed = CryptoUtils.request("GET", "/update", null);
                if (feed.optInt("status") != 200) throw new Exception(CryptoUtils.refusal(feed));
                UpdateInfo latest = UpdateChecker.parseUpdate(feed.getString("body"), activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
                activity.runOnUiThread(new TaskRunnable2(this, latest, visible, 0));
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    inProgress = false;
                    updateButton();
                    if (visible) showMessage(e.getMessage() == null ? "تعذر التحقق من التحديثات" : e.getMessage());
                });
            }
        }, "update-check").start();
    }

    // Downloads the pending update into the exports folder and checks its size and digest before
    // it is kept; a failure keeps nothing (UiFollowUp 0).
    public final void download() {
        UpdateInfo update = pendingUpdate;
        downloading = true;
        updateButton();
        new Thread(() -> {
            File file = new File(new File(activity.getCacheDir(), "exports"), "update-" + update.versionCode + ".apk");
            try {
                byte[] bytes;
                try (java.io.InputStream in = new java.net.URL(update.url).openStream()) {
                    bytes = in.readAllBytes();
                }
                if (bytes.length != update.size || !HashUtils.sha256Hex(bytes).equals(update.sha256)) throw new Exception();
                file.getParentFile().mkdirs();
                java.nio.file.Files.write(file.toPath(), bytes);
                activity.runOnUiThread(() -> {
                    downloadedFile = file;
                    downloading = false;
                    installApk();
                });
            } catch (Exception e) {
                activity.runOnUiThread(new UiFollowUp(this, 0));
            }
        }, "update-download").start();
    }

    // Hands the checked file to Android's installer through the exports provider.
    public final void installApk() {
        updateButton();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(android.net.Uri.parse("content://" + activity.getPackageName() + ".exports/" + downloadedFile.getName()), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.launchIntent(intent, -1);
    }

    public final void updateButton() {
        busy = inProgress || downloading;
        if (button == null) return;
        button.setText(inProgress ? "بنتحقق من التحديثات…" : downloading ? "بننزّل التحديث…"
                : pendingUpdate == null ? "تحقق من التحديثات" : downloadedFile != null ? "تثبيت التحديث " + pendingUpdate.version : "تنزيل التحديث " + pendingUpdate.version);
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
