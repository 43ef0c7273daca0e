/*
 * Runs on the UI thread when a license check ends: it first clears the activity's running flag,
 * then picks feedback from the fields set at construction. A non-null error reloads the stored
 * license, reports its expiry by dialog or toast, and then reselects the school or calls
 * checkAndStart. A null error shows feedback only when notifyUser is set.
 */
package app.school;

import android.app.AlertDialog;
import android.widget.Toast;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

// Shows the outcome of a license refresh on the UI thread.
public final class LicenseCheckTask implements Runnable {
    public final MainActivity activity;
    public final String error;
    public final boolean notifyUser;
    public final String message;
    public final long previousExpiry;
    public final int requestId;
    public LicenseCheckTask(MainActivity activity, String error, boolean notifyUser, String message, long previousExpiry, int requestId) { this.activity = activity; this.error = error; this.notifyUser = notifyUser; this.message = message; this.previousExpiry = previousExpiry; this.requestId = requestId; }
    @Override public void run() {
        // Cleared first, so the flag is already false even if the feedback below throws.
        activity.licenseCheckRunning = false;
        if (error != null) {
            // Expiry falls back to 0 when no license JSON is loaded or it has no expiresAt, and
            // the date shown then uses the current time.
            activity.loadLicense(); long expiry = activity.licenseJson == null ? 0 : activity.licenseJson.optLong("expiresAt", 0);
            String dateText = MainActivity.formatDate(expiry > 0 ? expiry : System.currentTimeMillis());
            // A dialog only when both expiries are known and differ, e.g. previous 1000 and new
            // 2000; equal or unknown values give a toast instead.
            if (previousExpiry > 0 && expiry > 0 && previousExpiry != expiry) new AlertDialog.Builder(activity).setTitle("اتحدّث الترخيص").setMessage("مدتك بقت لحد " + dateText + " بدل " + MainActivity.formatDate(previousExpiry) + ".").setPositiveButton("تمام", null).show(); else Toast.makeText(activity, "مدتك سارية لحد " + dateText, Toast.LENGTH_LONG).show();
            // Reselects only when a school is selected and requestId equals activity.batchSize;
            // otherwise notifyUser decides whether checkAndStart runs.
            if (!activity.selectedSchool.isEmpty() && requestId == activity.batchSize) activity.selectSchool(activity.selectedSchool); else if (notifyUser) activity.checkAndStart();
        } else if (notifyUser) {
            // Any exception while reading the plan leaves the status empty, which falls through to
            // the plain toast.
            String licenseStatus = ""; try { if (activity.licenseJson != null) { licenseStatus = activity.licenseJson.optString("plan", ""); } } catch (Exception ignored) {}
            if ("trial".equals(licenseStatus) && "مفيش ترخيص جديد على السيرفر للجهاز ده".equals(message)) new AlertDialog.Builder(activity).setTitle("مفيش ترخيص سنوي للجهاز").setMessage("السيرفر شايف الجهاز ده على نسخة تجريبية، والاشتراك لسه مااتأكدش. كلّم المطور، وبعد ما يوافق اضغط «حدّث الترخيص» تاني.").setPositiveButton("تمام", null).show();
            else Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
