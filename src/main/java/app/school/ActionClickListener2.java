/*
 * Click listener whose kind selects one of three actions on the payload: stepping through an
 * UpdateManager's update flow, applying an AnimationTask with 1, 0, 0, or finishing a
 * LoginActivity.
 */
package app.school;

import android.app.AlertDialog;
import android.view.View;

import com.amintech.demo.LoginActivity;

import java.util.Locale;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int kind;
    public final Object payload;

    public ActionClickListener2(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                UpdateManager updateManager = (UpdateManager) payload;
                // Clicks while the manager is busy do nothing. Otherwise no pending update means
                // check now, a downloaded file means install, and anything else asks for
                // confirmation before downloading.
                if (!updateManager.busy) {
                    if (updateManager.pendingUpdate == null) {
                        updateManager.checkForUpdate(true);
                        return;
                    }
                    if (updateManager.downloadedFile != null) {
                        updateManager.installApk();
                        return;
                    }
                    // The size is shown in megabytes with one decimal, so 5242880 bytes gives 5.0;
                    // confirming hands the manager to UpdateDownloadListener kind 2.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(updateManager.activity).setTitle("هناك تحديث " + updateManager.pendingUpdate.version).setMessage("نسختك " + updateManager.getVersionName() + " · أحدث إصدار " + updateManager.pendingUpdate.version + "\nسيتم تنزيل تحديث هذا التطبيق فقط (" + String.format(Locale.US, "%.1f", Double.valueOf(updateManager.pendingUpdate.size / 1048576.0d)) + " ميجابايت)، ثم عرض مُثبّت أندرويد للموافقة. لن يتم حذف التطبيق أو بياناته.").setNegativeButton("إلغاء", null).setPositiveButton("تنزيل", new UpdateDownloadListener(updateManager, 2));
                    dialog.show();
                    return;
                }
                return;
            case 1:
                ((AnimationTask) payload).onStep(1.0f, 0.0f, 0.0f);
                return;
            default:
                LoginActivity loginActivity = (LoginActivity) payload;
                String str = LoginActivity.TAG;
                loginActivity.finish();
                return;
        }
    }
}
