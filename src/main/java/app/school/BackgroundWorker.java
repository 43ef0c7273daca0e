/*
 * Pairs a thread with a running flag that is visible across threads.
 */
package app.school;

public final class BackgroundWorker {
    public Thread thread;
    public volatile boolean running;
}
