/*
 * The worker that drains LoginDiagnostics.queue and uploads the events to the maker's service.
 */
package app.school;

public final class DiagUploader implements Runnable {
    @Override
    public final void run() {
        throw new UnsupportedOperationException("K4");
    }
}
