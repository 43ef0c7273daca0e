/*
 * The licence request router of MainActivity: it runs a request's fetch on a worker thread and its
 * result on the UI thread (ResponseRunnable, DelayedFailure), keeps the pending direct request in
 * the state preferences under "directPending", and reports failures through its ErrorReporter.
 */
package app.school;

import android.content.SharedPreferences;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

public final class RequestHub {
    public final ActivityHolder holder;
    public final ErrorReporter reporter;
    public final SharedPreferences prefs;
    public boolean pending;
    public int generation;

    public RequestHub(MainActivity activity) {
        this.holder = new ActivityHolder(activity);
        this.reporter = new ErrorReporter(activity);
        this.prefs = activity.getStatePrefs();
    }

    // Runs source.fetch() off the UI thread, then callback.accept(result) on it.
    public final void submit(JsonSource source, JsonCallback callback) {
        pending = true;
        new Thread(new ResponseRunnable(this, source, generation, reporter.target.batchSize, callback), "licence-request").start();
    }

    // The stored licence text, empty when there is none.
    public final String currentToken() {
        return prefs.getString("license", "");
    }

    // The pending direct request, or null when none is saved.
    public final JSONObject pendingRequest() throws Exception {
        String saved = prefs.getString("directPending", "");
        return saved.isEmpty() ? null : new JSONObject(saved);
    }

    public final void savePending(JSONObject request) throws Exception {
        if (!prefs.edit().putString("directPending", request.toString()).commit()) {
            throw new Exception("تعذر حفظ الطلب المعلق");
        }
    }

    public final void showPending() {
        ((MainActivity) holder.activity).showPendingRequests();
    }

    // This device as the service knows it: its encoded public key.
    public final String deviceId() {
        return CryptoUtils.encodeKey(((MainActivity) holder.activity).keyPair.getPublic());
    }

    // Redraws the pending-requests page after a request's state changed.
    public final void refresh() {
        showPending();
    }

    // Sends the pending direct request again.
    public final void proceed() {
        try {
            JSONObject request = pendingRequest();
            if (request != null) submit(new LicenseRequestTask2(this, request, 1), new LicenseRequestTask2(this, request, 2));
        } catch (Exception e) {
            reporter.report(e);
        }
    }

    // A submit reply must name the pending request; its state is saved and the page redrawn.
    public final void onSubmitResult(JSONObject request, JSONObject result) {
        try {
            JSONObject state = pendingRequest();
            if (state == null || !state.getString("id").equals(request.getString("id")) || !request.getString("id").equals(result.optString("requestId"))) {
                throw new Exception("رد الخدمة لا يخص الطلب الحالي");
            }
            savePending(state.put("state", "sent").put("status", "اتبعت، بانتظار موافقة المالك").put("sentAt", System.currentTimeMillis()));
            refresh();
        } catch (Exception e) {
            reporter.report(e);
        }
    }

    // Drops what earlier requests still have in flight: their replies no longer apply.
    public final void clearRetry() {
        generation++;
        pending = false;
    }

    // The pending direct request's id, or null when there is none.
    public final String pendingToken() {
        try {
            JSONObject request = pendingRequest();
            return request == null ? null : request.getString("id");
        } catch (Exception e) {
            return null;
        }
    }

    // Checks the pending direct request at the service (LicenseRequestTask2 0), at most once a
    // minute (TaskRunnable 11 reads "directLastCheck").
    public final void requestDirectCheck() {
        try {
            JSONObject request = pendingRequest();
            if (request == null) return;
            prefs.edit().putLong("directLastCheck", System.currentTimeMillis()).commit();
            LicenseRequestTask2 check = new LicenseRequestTask2(this, request, 0);
            submit(check, check);
        } catch (Exception e) {
            reporter.report(e);
        }
    }

    // The submit call's body: the sealed request, and the revision it answers after a rejection.
    public static String submitBody(JSONObject request, Integer revision) {
        try {
            JSONObject body = new JSONObject().put("sealed", request.getString("sealed")).put("codes", request.optString("codes"));
            if (revision != null) body.put("revision", revision.intValue());
            return body.toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
