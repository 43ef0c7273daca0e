/*
 * Sends the device's school data as a license request, checks the signed license that comes back,
 * and then acts on the result. fetch records a pending request in SharedPreferences before the
 * call, so that a PendingException leaves enough behind to track the request, and clears that
 * record on success. It then checks the token against a fixed authority key, requires the licensed
 * school set to equal the requested one, and rejects expired licenses. accept consumes the JSON
 * that fetch produces, or a status object: the action value selects a confirmation dialog,
 * installing or reporting a pending or deleted request, or clearing an acknowledgement flag.
 * Checked exceptions escape both methods through sneakyThrow.
 */
package app.school;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.amintech.demo.MainActivity;

import java.security.PublicKey;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single instance can act both as the data source and as the result callback; the action value
 * only affects accept.
 */
public final class LicenseRequestTask implements JsonSource, JsonCallback {
    /**
     * Selects the branch in accept: 2 shows the confirmation dialog, 1 clears directAck, and any
     * other value handles a request status.
     */
    public final int INSTALL_LICENSE_TASK;
    /**
     * Gives access to SharedPreferences and to the host activity, which is cast to MainActivity.
     */
    public final RequestHub INSTALL_TASK_CONTEXT;

    @Override
    public JSONObject fetch() {
        try {
            MainActivity mainActivity = (MainActivity) this.INSTALL_TASK_CONTEXT.holder.activity;

            JSONObject singleSchoolJson = mainActivity.collectSchoolsJson();

            SharedPreferences prefs = this.INSTALL_TASK_CONTEXT.prefs;

            // The pending customer and its timestamp are committed synchronously before encrypt
            // runs, so they survive if that call throws.
            prefs.edit().putString("selfPendingCustomer", singleSchoolJson.toString()).putLong("selfPendingAt", System.currentTimeMillis()).commit();

            String encrypted;
            try {
                encrypted = CryptoUtils.encrypt("", mainActivity.keyPair, singleSchoolJson);
            } catch (PendingException pe) {

                // A null message is stored as an empty id instead of failing.
                String draftId = pe.getMessage() != null ? pe.getMessage() : "";

                prefs.edit().putString("selfPendingId", draftId).commit();
                throw new KeyTokenSigner("\u0637\u0644\u0628\u0643 \u0648\u0635\u0644 \u0644\u0644\u062e\u062f\u0645\u0629 \u0648\u0645\u0633\u062a\u0646\u064a \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0645\u0627\u0644\u0643. \u0623\u0648\u0644 \u0645\u0627 \u064a\u062a\u0648\u0627\u0641\u0642 \u0639\u0644\u064a\u0647 \u0647\u064a\u062a\u0637\u0628\u0642 \u062a\u0644\u0642\u0627\u0626\u064a\u064b\u0627 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632. \u062a\u0642\u062f\u0631 \u062a\u062a\u0627\u0628\u0639 \u0645\u0646 \u00ab\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062a\u0641\u0639\u064a\u0644\u00bb.");
            }

            // The pending keys are removed only after encrypt has returned normally, so any
            // failure in that call leaves them in place.
            prefs.edit().remove("selfPendingCustomer").remove("selfPendingId").remove("selfPendingAt").commit();

            String base64Key = AuthorityConfig.authorityId;

            PublicKey byAuthorityId = CryptoUtils.decodePublicKey("MFkwEwSLCqIKlh2BBZMUXaTXbb0MXAfRHwVEBXVOX8LmHC0U910lktVLDAEJc8helcCi63Nk21ueeJRoQ72FmZK01cmA35/+4PwPSk7F6vGsNoKFHG2Yl2CoaB");

            PublicKey publicKeyActivity = mainActivity.keyPair.getPublic();

            // The returned token is checked with the embedded authority key and with this device's
            // public key, and the parsed license is returned as JSON.
            JSONObject verifiedToken = JsonUtils.verifyLicense(encrypted, byAuthorityId, publicKeyActivity);

            // Both lists go into HashSets, so order and duplicates are ignored: requested [A, B]
            // against licensed [B, A, A] passes, while [A, B] against [A] fails.
            Set activationCode = new HashSet(LicenseUtils.schoolsOf(singleSchoolJson));
            Set schoulsFromList = new HashSet(CryptoUtils.toStringList(verifiedToken.getJSONArray("schools")));
            boolean valid = activationCode.equals(schoulsFromList);

            if (!valid) {
                throw new Exception("\u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u0627\u0644\u0631\u0627\u062c\u0639 \u0645\u0634 \u0628\u064a\u063a\u0637\u064a \u0643\u0644 \u0627\u0644\u0645\u062f\u0627\u0631\u0633 \u0627\u0644\u0645\u0637\u0644\u0648\u0628\u0629. \u0644\u0645 \u064a\u062a\u063a\u064a\u0631 \u0634\u064a\u0621");
            }

            // Expiry is checked only when currentTrustedTime is positive, so a time of zero or
            // less skips the check.
            boolean expired = mainActivity.currentTrustedTime() > 0L && LicenseUtils.isExpired(verifiedToken, mainActivity.currentTrustedTime());

            if (expired) {
                throw new Exception("\u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u0627\u0644\u0631\u0627\u062c\u0639 \u0645\u0646\u062a\u0647\u064a. \u0644\u0645 \u064a\u062a\u063a\u064a\u0631 \u062a\u0631\u062e\u064a\u0635\u0643");
            }
            // accept reads these keys: "license" in the dialog branch and "plain" when it
            // installs.
            return new JSONObject().put("plain", encrypted).put("license", verifiedToken);
        } catch (Throwable t) {
            // Any failure, including the pending case, leaves fetch as an unchecked throw of the
            // original exception.
            throw sneakyThrow(t);
        }
    }
    @Override
    public void accept(JSONObject json) {
        try {
            // The default label comes before case 1, but Java matches labels by value and not by
            // position, so only action values other than 1 and 2 reach it.
            switch (this.INSTALL_LICENSE_TASK) {
                case 2:
                    JSONObject licenseObj = json.getJSONObject("license");
                    String schoolNames = "";
                    String schoolEmails = "";
                    // Missing customer or schools data is caught here so the dialog still shows,
                    // with an empty school list.
                    try {
                        JSONArray schoolsArr = licenseObj.getJSONObject("customer").getJSONArray("schools");
                        StringBuilder namesBuilder = new StringBuilder();
                        StringBuilder emailsBuilder = new StringBuilder();

                        for (int i = 0; i < schoolsArr.length(); i++) {
                            JSONObject school = schoolsArr.getJSONObject(i);

                            // Separators come before every entry except the first: two schools
                            // give "A (1)، B (2)" for names and one e-mail per line.
                            if (i > 0) {
                                namesBuilder.append("، ");
                                emailsBuilder.append("\n");
                            }

                            namesBuilder.append(school.getString("name"));
                            namesBuilder.append(" (").append(school.getString("code")).append(")");
                            // A school without an email key shows placeholder text.
                            emailsBuilder.append(school.optString("email", "بدون بريد"));
                        }

                        schoolNames = namesBuilder.toString();
                        schoolEmails = emailsBuilder.toString();
                    } catch (Exception ex) {
                        // Missing customer details leave the names and e-mails empty.
                    }

                    RequestHub that = this.INSTALL_TASK_CONTEXT;

                    AlertDialog.Builder dialog = new AlertDialog.Builder(((MainActivity) that.holder.activity));
                    AlertDialog.Builder dialog2 = dialog.setTitle("الخدمة أصدرت ترخيصًا");

                    // Falls back from customerCode to reference, and then to an empty string.
                    String customerCode = licenseObj.optString("customerCode", licenseObj.optString("reference", ""));
                    DateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
                    // The expiry is shown in Africa/Cairo time in the fixed pattern, whatever the
                    // device's time zone.
                    format.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));
                    // expiresAt is read as epoch milliseconds; if it is missing, getLong throws
                    // and the failure escapes through sneakyThrow.
                    String expiryText = format.format(new Date(licenseObj.getLong("expiresAt")));
                    String message = "المدارس: " + schoolNames + "\n"
                            + "البريد: " + schoolEmails + "\n"
                            + "كود العميل: " + customerCode + "\n"
                            + "الانتهاء: " + expiryText + " بتوقيت مصر\n"
                            + "هيستبدل الترخيص الحالي بعد تأكيدك فقط.";
                    AlertDialog.Builder dialog3 = dialog2.setMessage(message);
                    // The negative button has no listener and only dismisses; the positive one
                    // hands the same JSON to ApproveClickListener with value 1, so nothing is
                    // installed unless the user confirms.
                    AlertDialog.Builder dialog4 = dialog3.setNegativeButton("\u0644\u064a\u0633 \u0627\u0644\u0622\u0646", null)
                            .setPositiveButton(
                                    "تطبيق الترخيص",
                                    new ApproveClickListener(that, json, 1)
                            );

                    dialog4.show();
                    return;
                default:
                    RequestHub hubInstall = this.INSTALL_TASK_CONTEXT;
                    SharedPreferences installPrefs = hubInstall.prefs;
                    MainActivity hostActivity = (MainActivity) hubInstall.holder.activity;
                    // deleted is checked before pending, and only when neither is set does the
                    // JSON count as a license to install.
                    if (json.optBoolean("deleted")) {
                        installPrefs.edit().remove("selfPendingCustomer").remove("selfPendingId").remove("selfPendingAt").commit();
                        hostActivity.showMessage("\u0627\u0644\u0637\u0644\u0628 \u0627\u062a\u062d\u0630\u0641 \u0645\u0646 \u0627\u0644\u0625\u062f\u0627\u0631\u0629",
                                "\u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0634\u0627\u0644\u062a \u0627\u0644\u0637\u0644\u0628 \u062f\u0647\u060c \u0641\u0645\u0634 \u0647\u0646\u0643\u0631\u0631\u0647 \u0644\u0648\u062d\u062f\u0647. \u0644\u0648 \u0645\u062d\u062a\u0627\u062c \u062a\u0641\u0639\u064a\u0644 \u0627\u0628\u0639\u062a \u0637\u0644\u0628 \u062c\u062f\u064a\u062f \u0645\u0646 \u0634\u0627\u0634\u0629 \u0627\u0644\u062a\u0641\u0639\u064a\u0644.");
                    } else if (json.optBoolean("pending")) {
                        hostActivity.showMessage("\u0644\u0633\u0647 \u0642\u064a\u062f \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631",
                                "\u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0645\u0627\u0639\u062a\u0645\u062f\u062a\u0634 \u0627\u0644\u0637\u0644\u0628 \u0644\u062d\u062f \u0627\u0644\u0622\u0646. \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a \u0628\u0639\u062f \u0634\u0648\u064a\u0629.");
                    } else {
                        // The license is written with a synchronous commit whose result is
                        // checked. If the write fails, an exception is thrown before the pending
                        // keys are cleared.
                        if (!installPrefs.edit().putString("license", json.getString("plain"))
                                .putBoolean("sealedLicenseSeen", true).commit()) {
                            throw new Exception("\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0644\u062a\u0631\u062e\u064a\u0635\u060c \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a.");
                        }
                        installPrefs.edit().remove("selfPendingCustomer").remove("selfPendingId").remove("selfPendingAt").commit();
                        hostActivity.showMessage("\u0627\u062a\u0641\u0639\u0644 \u062a\u0644\u0642\u0627\u0626\u064a\u064b\u0627",
                                "\u0627\u0644\u062e\u062f\u0645\u0629 \u0623\u0635\u062f\u0631\u062a \u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u0628\u0639\u062f \u0627\u0644\u0645\u0648\u0627\u0641\u0642\u0629\u060c \u0648\u0627\u062a\u0637\u0628\u0642 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632.");
                        // The new license is loaded before pendingRequest is cleared and the
                        // screen refreshed, so the refresh sees the installed license.
                        hostActivity.loadLicense();
                        hostActivity.pendingRequest = null;
                        hostActivity.refreshScreen();
                    }
                    return;
                case 1:
                    RequestHub hubAll = this.INSTALL_TASK_CONTEXT;
                    // directAck is removed with a synchronous commit before the refresh, so the
                    // refresh no longer sees it.
                    hubAll.prefs.edit().remove("directAck").commit();
                    hubAll.refresh();
                    return;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    public LicenseRequestTask(RequestHub hub, int action) {
        this.INSTALL_LICENSE_TASK = action;
        this.INSTALL_TASK_CONTEXT = hub;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so this cast is never checked and the original throwable is thrown
        // unchanged; the method never returns, and its return type only lets callers write throw.
        throw (T) thrown;
    }
}
