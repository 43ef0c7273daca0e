/*
 * Fetches a sealed license from the server, unseals it with the activity's key pair and current
 * license JSON, and stores it only if it differs from the old one. Whatever the outcome, one
 * LicenseCheckTask is posted to the UI thread. It carries the new license, or null plus a
 * message.
 */
package app.school;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

public final class LicenceRefreshTask implements Runnable {
    public final MainActivity activity;
    public final String oldLicense;
    public final boolean notifyUser;
    public final long requestTime;
    public final int requestCode;

    public LicenceRefreshTask(final MainActivity activity, final String oldLicense, final boolean notifyUser, final long requestTime, final int requestCode) {
        this.activity = activity;
        this.oldLicense = oldLicense;
        this.notifyUser = notifyUser;
        this.requestTime = requestTime;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final String[] demographicKeys = MainActivity.demographicKeys;
        String message = "";
        String newLicense = null;
        try {
            // A reply without a "license" key yields an empty string, which is passed to
            // unsealLicense like any other value.
            final String sealedLicense = LicenseApi.requestLicense(activity.keyPair).optString("license", "");
            final JSONObject licenseJson = activity.licenseJson;
            final String license = LicenseApi.unsealLicense(sealedLicense, activity.keyPair, licenseJson);
            // A null result or one equal to oldLicense counts as no new license: newLicense stays
            // null and only the message is set.
            if (license == null || license.equals(oldLicense)) {
                message = "\u0645\u0641\u064a\u0634 \u062a\u0631\u062e\u064a\u0635 \u062c\u062f\u064a\u062f \u0639\u0644\u0649 \u0627\u0644\u0633\u064a\u0631\u0641\u0631 \u0644\u0644\u062c\u0647\u0627\u0632 \u062f\u0647";
            }
            else {
                // commit writes synchronously and reports failure, so newLicense is set only once
                // the license is stored; a false return becomes an exception handled below.
                if (!activity.getStatePrefs().edit().putString("license", license).putBoolean("sealedLicenseSeen", true).commit()) {
                    throw new Exception("\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0644\u062a\u0631\u062e\u064a\u0635\u060c \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a");
                }
                newLicense = license;
                LoginDiagnostics.enqueueEvent("licence-refresh", "applied", "len=" + license.length(), "");
            }
        }
        catch (Exception ex) {
            // An exception without a message gets a fixed fallback text, so the UI task always
            // receives a non-null message when something failed.
            message = (ex.getMessage() == null) ? "\u062a\u0639\u0630\u0631 \u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062a\u0631\u062e\u064a\u0635" : ex.getMessage();
            LoginDiagnostics.enqueueEvent("licence-refresh", "error", message, "");
        }
        activity.runOnUiThread(new LicenseCheckTask(activity, newLicense, this.notifyUser, message, this.requestTime, this.requestCode));
    }
}
