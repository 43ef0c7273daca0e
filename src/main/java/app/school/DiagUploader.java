/*
 * The worker that drains LoginDiagnostics.queue and uploads the events to the maker's service.
 */
package app.school;

/**
 * Waits on LoginDiagnostics.queue as its monitor until events arrive, then moves every queued
 * event and the failed flag into one upload and resets both under that lock, so producers must add
 * and notify while holding it. The post runs outside the lock, and an interrupt while waiting ends
 * the thread.
 */
public final class DiagUploader implements Runnable {
    @Override
    public final void run() {
        while (true) {
            org.json.JSONObject upload = new org.json.JSONObject();
            try {
                synchronized (LoginDiagnostics.queue) {
                    while (LoginDiagnostics.queue.isEmpty()) LoginDiagnostics.queue.wait();
                    org.json.JSONArray events = new org.json.JSONArray();
                    for (String event : LoginDiagnostics.queue) events.put(new org.json.JSONObject(event));
                    // Cleared only after every event has parsed, so one unparsable entry leaves
                    // all of them queued.
                    LoginDiagnostics.queue.clear();
                    upload.put("failed", LoginDiagnostics.failed).put("events", events);
                    LoginDiagnostics.failed = false;
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                continue;
            }
            try {
                CryptoUtils.postJson("/diagnostics", upload);
            } catch (Exception e) {
                // Diagnostics that do not reach the service are dropped.
            }
        }
    }
}
