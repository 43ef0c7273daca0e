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

    public final String deviceId() {
        throw new UnsupportedOperationException("C2");
    }

    public final void refresh() {
        throw new UnsupportedOperationException("C2");
    }

    public final void proceed() {
        throw new UnsupportedOperationException("C2");
    }

    public final void onSubmitResult(JSONObject request, JSONObject result) {
        throw new UnsupportedOperationException("C2");
    }

    public final void clearRetry() {
        throw new UnsupportedOperationException("C2");
    }

    public final String pendingToken() {
        throw new UnsupportedOperationException("C2");
    }

    public final void requestDirectCheck() {
        throw new UnsupportedOperationException("C2");
    }

    public static String submitBody(JSONObject request, Integer revision) {
        throw new UnsupportedOperationException("C2");
    }
}
