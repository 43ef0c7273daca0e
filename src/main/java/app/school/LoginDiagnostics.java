/*
 * Records login diagnostics as JSON strings in a shared queue that is drained by a single daemon
 * thread running DiagUploader. Callers use logEvent or enqueueEvent, which scrub the reason text
 * with redact, mark the session as failed for failure stages, and wake the worker. The queue
 * object also serves as the lock guarding failed and the one-time creation of the worker.
 */
package app.school;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class LoginDiagnostics {

    public static volatile String source = "";

    public static String redact(String text) {
        try {
            if (text == null) return "";
            // Order matters. The URL scheme is dropped first, keeping host and path, then query
            // and fragment are removed. After that, token parameters, JWT-like strings, long path
            // segments, long opaque runs, email addresses and runs of four or more digits become
            // "#".
            String clean = text.replaceAll("(?i)https?://([^/?#\\s]+)([^?#\\s]*)", "$1$2");
            clean = clean.replaceAll("[?#]\\S*", "");
            clean = clean.replaceAll("(?i)\\b(code|access_token|id_token|refresh_token|token|session_state|state|client_info)=\\S*", "");
            clean = clean.replaceAll("eyJ[A-Za-z0-9_-]{5,}(\\.[A-Za-z0-9_-]*){0,2}", "#");
            clean = clean.replaceAll("\\.[A-Za-z0-9_-]{30,}", ".#");
            clean = clean.replaceAll("[A-Za-z0-9_~+=-]{32,}", "#");
            clean = clean.replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", "#");
            clean = clean.replaceAll("[0-9]{4,}", "#");
            return clean;
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void logEvent(String stage, String reason, String kind) {
        enqueueEvent(stage, reason, kind, "");
    }

    public static void enqueueEvent(String stage, String reason, String kind, String extraKind) {
        try {
            // A non-empty extraKind overrides kind, and a null kind becomes "".
            String effectiveKind = extraKind != null && !extraKind.isEmpty() ? extraKind : (kind == null ? "" : kind);
            JSONObject event = new JSONObject()
                    .put("version", "0.389")
                    .put("src", source)
                    .put("stage", stage)
                    .put("reason", redact(reason))
                    .put("kind", effectiveKind);
            // A null stage throws here, and the outer catch drops the whole event without logging
            // anything.
            boolean fail = stage.endsWith("-fail") || "failed".equals(stage);
            synchronized (queue) {
                queue.add(event.toString());
                if (fail) failed = true;
                // Wakes any thread waiting on the queue, so it sees both the new entry and the
                // failed flag.
                queue.notifyAll();
            }
            ensureWorkerStarted();
        } catch (Throwable ignored) {
        }
    }

    public static void ensureWorkerStarted() {
        // Double-checked under the queue lock, so concurrent first events start only one worker.
        if (worker == null) synchronized (queue) {
            if (worker == null) {
                worker = new Thread(new DiagUploader(), "login-diag");
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    public static final ArrayList<String> queue = new ArrayList<>();
    public static Thread worker = null;
    public static boolean failed = false;
}
