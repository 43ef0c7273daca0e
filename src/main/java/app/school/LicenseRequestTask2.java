/*
 * Runs one step of a license request: fetch does the network or key work for the mode, and accept
 * applies the returned JSON to RequestHub. The two switches differ, so modes 0, 2 and 4 fetch a
 * check. Accept then treats 0 as a check result, 2 and 4 as submit results, and all other modes by
 * clearing the pending entry if it is this request. Both methods pass failures through rethrow,
 * and keys come from MainActivity.keyPair via screen.holder.activity.
 */
package app.school;

import android.app.AlertDialog;

import com.amintech.demo.MainActivity;

import java.security.KeyPair;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** {@code mode}: 1 submits, 3 checks and then submits again, 5 reads the pending reply,
 *  6 cancels, anything else checks the request. */
public final class LicenseRequestTask2 implements JsonCallback, JsonSource {
    public final int mode;
    public final RequestHub session;
    public final JSONObject request;

    /**
     * The request must hold "id"; mode 0's accept also reads "base" and "codes".
     */
    public LicenseRequestTask2(RequestHub screen, JSONObject requests, int mode) {
        this.mode = mode;
        session = screen;
        request = requests;
    }

    @Override
    public JSONObject fetch() {
        try {
            int mode = this.mode;
            JSONObject request = this.request;
            RequestHub screen = this.session;
            switch (mode) {
                case 1: {
                    return LicenseClient.send(((MainActivity) screen.holder.activity).keyPair, "submit", request.getString("id"), RequestHub.submitBody(request, null));
                }
                case 3: {
                    MainActivity mainActivity = (MainActivity) screen.holder.activity;
                    JSONObject progress = LicenseClient.send(mainActivity.keyPair, "check", request.getString("id"), "");
                    // The check reply must name this same request id before anything is
                    // resubmitted.
                    if (!request.getString("id").equals(progress.getString("requestId"))) { throw new Exception("رد الخدمة لا يخص الطلب الحالي"); }
                    // Only a "rejected" state supplies its revision to submitBody; otherwise null
                    // goes in, the same as mode 1.
                    Object reupload = "rejected".equals(progress.optString("state")) ? Integer.valueOf(progress.getInt("revision")) : null;
                    return LicenseClient.send(mainActivity.keyPair, "submit", request.getString("id"), RequestHub.submitBody(request, (Integer) reupload));
                }
                case 5: {
                    ActivityHolder holder = screen.holder;
                    try {
                        KeyPair pair = ((MainActivity) holder.activity).keyPair;
                        // The saved selfPendingId chooses which pending reply is read with this
                        // device's key pair.
                        String plain = CryptoUtils.readPendingReply(screen.prefs.getString("selfPendingId", ""), pair, request);
                        // verifyLicense gets the decrypted text, the embedded public key and this
                        // device's public key; both the text and the built license are returned.
                        return new JSONObject().put("plain", plain).put("license", JsonUtils.verifyLicense(plain, CryptoUtils.decodePublicKey("MFkwEwSLCqIKlh2BBZMUXaTXbb0MXAfRHwVEBXVOX8LmHC0U910lktVLDAEJc8helcCi63Nk21ueeJRoQ72FmZK01cmA35/+4PwPSk7F6vGsNoKFHG2Yl2CoaB"), ((MainActivity) holder.activity).keyPair.getPublic()));
                    }
                    catch (
                        PendingException e) {
                        // No reply yet becomes a "pending" flag in the result rather than an
                        // error.
                        return new JSONObject().put("pending", true);
                    }
                    catch (
                        ValidationException e) {
                        // A ValidationException is reported as "deleted" instead of failing the
                        // task.
                        return new JSONObject().put("deleted", true);
                    }
                }
                case 6: {
                    return LicenseClient.send(((MainActivity) screen.holder.activity).keyPair, "cancel", request.getString("id"), "");
                }
                default: {
                    return LicenseClient.send(((MainActivity) screen.holder.activity).keyPair, "check", request.getString("id"), "");
                }
            }
        } catch (Throwable thrown) {
            // The original throwable leaves unchanged, with no throws clause needed.
            throw rethrow(thrown);
        }
    }

    @Override
    public void accept(JSONObject result) {
        try {
            int mode = this.mode;
            JSONObject request = this.request;
            RequestHub screen = this.session;
            switch (mode) {
                case 0: {
                    JSONObject state = screen.pendingRequest();
                    // The reply is acted on only if the stored pending request, this request and
                    // the reply's requestId all share one id; any other reply is ignored.
                    if (state != null && request.getString("id").equals(state.getString("id")) && request.getString("id").equals(result.getString("requestId"))) {
                        String progress = result.getString("state");
                        if ("ready".equals(progress)) {
                            String response = result.getString("response");
                            String requestId = request.getString("id");
                            String baseCode = request.getString("base");
                            String hwid = screen.deviceId();
                            String schoolCodes = request.getString("codes");
                            MainActivity mainActivity = (MainActivity) screen.holder.activity;
                            // buildLicense combines the raw response with the request id, base
                            // code, device id, school codes and three keys, and its result must
                            // hold a "license" object.
                            JSONObject certificate = LicenseUtils.buildLicense(response, requestId, baseCode, hwid, schoolCodes, MainActivity.getTransportKeyPair(), mainActivity.publicKey, mainActivity.keyPair.getPublic());
                            JSONObject license = certificate.getJSONObject("license");
                            // Expiry is checked only when a trusted time is known (above 0); an
                            // expired license throws and the current license is kept.
                            if (mainActivity.currentTrustedTime() > 0L && LicenseUtils.isExpired(license, mainActivity.currentTrustedTime())) { throw new Exception("الترخيص المستلم انتهت مدته، لم نغيّر ترخيصك الحالي"); }
                            DateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
                            format.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));
                            // Nothing is applied here; only the positive button passes the request
                            // and raw response on to DirectRequestListener.
                            new AlertDialog.Builder(mainActivity).setTitle("تمت الموافقة على طلب التفعيل").setMessage("كود العميل: " + license.getString("reference") + "\nأكواد المدارس: " + request.getString("codes") + "\nالانتهاء: " + format.format(new Date(license.getLong("expiresAt"))) + " بتوقيت مصر\nسيستبدل الترخيص الحالي بعد تأكيدك فقط. لو رجعت تقدر تتحقق منه مرة ثانية.").setNegativeButton("ليس الآن", null).setPositiveButton("عرض وتطبيق الترخيص", new DirectRequestListener(screen, request, response)).show();
                        }
                        else {
                            // Each non-ready state gets its own status text for pending, rejected
                            // and missing; any other state shows its raw value after a label. It
                            // is saved before the screen is refreshed.
                            state.put("state", progress).put("status", "pending".equals(progress) ? "بانتظار موافقة المالك" : "rejected".equals(progress) ? "المُصدر رفض الطلب. تقدر تعيد إرسال نفس الطلب بزر الإرسال" : "missing".equals(progress) ? "الطلب انتهى أو لم يصل. أعد إرسال نفس الطلب، أو ألغِ المتابعة لإنشاء طلب جديد" : "حالة الطلب: " + progress);
                            screen.savePending(state);
                            screen.refresh();
                        }
                    }
                    break;
                }
                case 2: {
                    // Modes 2 and 4 are handled the same way.
                    screen.onSubmitResult(request, result);
                    break;
                }
                case 4: {
                    screen.onSubmitResult(request, result);
                    break;
                }
                default: {
                    JSONObject state = screen.pendingRequest();
                    // "directPending" is removed only when the stored pending request is this one,
                    // so a newer request's entry survives; refresh runs either way.
                    if (state != null && state.getString("id").equals(request.getString("id"))) { screen.prefs.edit().remove("directPending").commit(); }
                    screen.refresh();
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown as it is, and the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
