/*
 * Runs on the UI thread when a licence request's fetch failed: it ends the hub's pending state and,
 * like ResponseRunnable kind 0, reports the failure only while the activity lives and the request
 * is still current.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class DelayedFailure implements Runnable {
    public final RequestHub hub;
    public final int requestId;
    public final int requestVersion;
    public final Exception error;

    public DelayedFailure(RequestHub hub, int requestId, int requestVersion, Exception error) {
        this.hub = hub;
        this.requestId = requestId;
        this.requestVersion = requestVersion;
        this.error = error;
    }

    @Override
    public final void run() {
        hub.pending = false;
        MainActivity activity = hub.reporter.target;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (requestId != hub.generation || requestVersion != activity.batchSize) return;
        hub.reporter.report(error);
    }
}
