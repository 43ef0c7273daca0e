/*
 * Click handler for the direct licensing exchange, with the mode picked by constructor argument
 * order. Kind 0 applies a received response: it confirms the request is still the current one,
 * builds and checks the license, commits it to preferences, then starts an acknowledgement thread
 * and shows the license screen. Kind 1 builds a sealed, signed request from a draft for the
 * current token, saves the draft and a pending record, and submits LicenseRequestTask2 steps 1 and 2.
 * Every failure in either path goes to the hub's ErrorReporter, whose target is cast to
 * MainActivity.
 */
package app.school;

import android.content.DialogInterface;

import com.amintech.demo.MainActivity;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class DirectRequestListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JSONObject request;
    public final RequestHub requests;
    public final String token;

    /**
     * Token before request selects kind 1, which builds a new request; request before token,
     * below, selects kind 0, which applies a response.
     */
    public DirectRequestListener(RequestHub requests, String token, JSONObject request) {
        this.kind = 1;
        this.requests = requests;
        this.token = token;
        this.request = request;
    }

    public DirectRequestListener(RequestHub requests, JSONObject request, String token) {
        this.kind = 0;
        this.requests = requests;
        this.request = request;
        this.token = token;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RequestHub requests = this.requests;
        switch (this.kind) {
            case 0: {
                JSONObject request = this.request;
                String token = this.token;
                ErrorReporter errors = requests.reporter;
                MainActivity activity = (MainActivity) errors.target;
                try {
                    JSONObject current = requests.pendingRequest();
                    // Only apply the response while it still answers the pending request
                    if (current == null || !current.getString("id").equals(request.getString("id"))) {
                        throw new Exception("الطلب اتغير، لم نطبق الرد القديم");
                    }
                    // The license is built from the response token, the request's id, base and
                    // codes, the hub's current token, the transport key pair and both activity
                    // keys.
                    JSONObject license = LicenseUtils.buildLicense(token, request.getString("id"), request.getString("base"), requests.currentToken(),
                            request.getString("codes"), MainActivity.getTransportKeyPair(), activity.publicKey, activity.keyPair.getPublic());
                    // Expiry is checked only when currentTrustedTime() is positive; with no
                    // trusted time, the license is not checked for expiry here.
                    if (activity.currentTrustedTime() > 0L && LicenseUtils.isExpired(license.getJSONObject("license"), activity.currentTrustedTime())) {
                        throw new Exception("الترخيص المستلم انتهت مدته");
                    }
                    // One commit stores the license, the seen flag and the acknowledged id and
                    // removes directPending. The ack thread and screen change run only if this
                    // commit succeeds.
                    boolean stored = requests.prefs.edit().putString("license", license.getString("plain"))
                            .putBoolean("sealedLicenseSeen", true).putString("directAck", request.getString("id"))
                            .remove("directPending").commit();
                    if (!stored) {
                        throw new Exception("تعذر حفظ الترخيص، أعد المحاولة");
                    }
                    new Thread(new RequestAction(requests, request, 0), "direct-ack").start();
                    activity.loadLicense();
                    activity.activationDraft = null;
                    activity.showLicenseScreen();
                } catch (Exception e) {
                    errors.report(e);
                }
                return;
            }
            default: {
                String token = this.token;
                JSONObject draft = this.request;
                ErrorReporter errors = requests.reporter;
                MainActivity activity = (MainActivity) errors.target;
                try {
                    // A token that changed since the dialog opened stops the request before any
                    // keys are loaded.
                    if (!token.equals(requests.currentToken())) {
                        throw new Exception("الترخيص اتغير، افتح الطلب من جديد");
                    }
                    AuthorityKeys authority = AuthorityConfig.loadAuthority();
                    PublicKey guard = (PublicKey) authority.guard;
                    String sealedRequest = LicenseUtils.buildSealedRequest(activity.keyPair, MainActivity.getTransportKeyPair().getPublic(), draft, token,
                            CryptoUtils.encodeKey((PublicKey) authority.context), CryptoUtils.encodeKey(guard));
                    // The sealed request is parsed back to read its requestId, which becomes the
                    // pending record's id.
                    JSONObject parsed = LicenseUtils.parseJson(sealedRequest);
                    String signed = CryptoUtils.signPayload(sealedRequest, guard, CryptoUtils.encodeKey(activity.keyPair.getPublic()));
                    ArrayList codes = LicenseUtils.schoolsOf(draft);
                    // Join the codes with commas
                    StringBuilder sb = new StringBuilder();
                    Iterator iterator = codes.iterator();
                    if (iterator.hasNext()) {
                        sb.append((CharSequence) iterator.next());
                        while (iterator.hasNext()) {
                            sb.append(",");
                            sb.append((CharSequence) iterator.next());
                        }
                    }
                    // Example: codes A, B and C become "A,B,C", and an empty list gives an empty
                    // string.
                    String joinedCodes = sb.toString();
                    JSONObject pending = new JSONObject().put("id", parsed.getString("requestId"))
                            .put("base", LicenseUtils.baseFor(token)).put("codes", joinedCodes)
                            .put("customerName", draft.getString("name"))
                            .put("sealed", signed)
                            .put("status", "جاهز للإرسال");
                    // The draft is committed before the pending record is stored, so a failed save
                    // stops before anything is dispatched.
                    if (!requests.prefs.edit().putString("directDraft", draft.toString()).commit()) {
                        throw new Exception("تعذر حفظ بيانات الطلب");
                    }
                    requests.savePending(pending);
                    requests.showPending();
                    requests.submit(new LicenseRequestTask2(requests, pending, 1), new LicenseRequestTask2(requests, pending, 2));
                } catch (Exception e) {
                    errors.report(e);
                }
                return;
            }
        }
    }
}
