/*
 * A worker for a parallel fetch. Several instances share one index counter, a result array, a
 * cancel flag and a first-error slot, and each repeatedly claims the next block of 20 records,
 * fetches each student and writes the built record into the shared array at that record's
 * position. Progress is counted under a shared lock and, when a callback is given, posted to the
 * UI thread as a header update. seenThreads holds the running workers so that a failing one can
 * stop and interrupt the rest.
 */
package app.school;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class SyncWorker implements Callable {
    public final Set seenThreads;
    public final AtomicBoolean cancelled;
    /**
     * Shared cursor: getAndAdd(20) gives each worker a separate block, so two workers get 0–19 and
     * 20–39.
     */
    public final AtomicInteger nextIndex;
    public final ArrayList records;
    public final SchoolApiClient fetcher;
    public final String schoolCode;
    /**
     * Must be at least as long as records, since slots are written at record indices; each index
     * belongs to one claimed block, so these writes need no lock.
     */
    public final JSONObject[] results;
    public final Object lock;
    /**
     * Only index 0 is used, as the completed count, and it changes only while lock is held.
     */
    public final int[] counters;
    public final SessionRejecter progressCallback;
    public final Map names;
    public final AtomicReference firstError;

    @Override // java.util.concurrent.Callable
    public final Object call() throws InterruptedException {
        Thread currentThread = Thread.currentThread();
        // The thread registers before any work so a failing peer can interrupt it; finally removes
        // it on every exit.
        seenThreads.add(currentThread);
        try {
            try {
                while (!cancelled.get()) {
                    int blockStart = nextIndex.getAndAdd(20);
                    // A start at or past the end means every block has been claimed, so the worker
                    // ends normally.
                    if (blockStart >= records.size()) {
                        return null;
                    }
                    for (int i = blockStart; i < Math.min(blockStart + 20, records.size()); i++) {
                        // Cancellation is checked before and after each fetch, so a request still
                        // in flight when another worker fails has its result thrown away rather
                        // than stored.
                        if (cancelled.get() || currentThread.isInterrupted()) {
                            throw new InterruptedException("sync-cancelled");
                        }
                        KeyedStudent student = (KeyedStudent) records.get(i);
                        String studentResponse = fetcher.fetchStudent(student.studentCode);
                        if (cancelled.get() || currentThread.isInterrupted()) {
                            throw new InterruptedException("sync-cancelled");
                        }
                        results[i] = SchoolApiClient.buildRecord(studentResponse, schoolCode, student.studentCode);
                        synchronized (lock) {
                            counters[0] = counters[0] + 1;
                            if (progressCallback != null && !cancelled.get()) {
                                // Count and total are read inside the lock, so each posted update
                                // carries a matching pair, such as 37 of 120.
                                int completed = counters[0];
                                int total = records.size();
                                String gradeName = (String) names.get(student.key);
                                // The callback's context is cast to a LoginTask, whose fields
                                // supply the activity, code, TextView and tag for the header
                                // update.
                                LoginTask loginTask = (LoginTask) progressCallback.context;
                                TextView header = (TextView) loginTask.data;
                                loginTask.activity.runOnUiThread(new HeaderUpdateRunnable(loginTask.activity, loginTask.resultCode, header, loginTask.tag, gradeName, completed, total));
                            }
                        }
                    }
                }
                return null;
            } catch (Exception e) {
                // The first failing worker records its error, cancels the run and interrupts the others.
                while (true) {
                    // compareAndSet lets only one exception win; a worker that fails later skips
                    // the cancel step and just rethrows its own exception.
                    if (firstError.compareAndSet(null, e)) {
                        cancelled.set(true);
                        for (Thread thread : (Set<Thread>) seenThreads) {
                            if (thread != currentThread) {
                                SchoolApiClient.stopThread(thread);
                                thread.interrupt();
                            }
                        }
                    } else if (firstError.get() == null) {
                        continue;
                    }
                    throw sneakyThrow(e);
                }
            }
        } finally {
            seenThreads.remove(currentThread);
        }
    }

    public SyncWorker(Set set, AtomicBoolean atomicBoolean, AtomicInteger atomicInteger, ArrayList arrayList, SchoolApiClient apiClient, String str, JSONObject[] jSONObjectArr, Object obj, int[] iArr, SessionRejecter sessionRejecter, Map map, AtomicReference atomicReference) {
        this.seenThreads = set;
        this.cancelled = atomicBoolean;
        this.nextIndex = atomicInteger;
        this.records = arrayList;
        this.fetcher = apiClient;
        this.schoolCode = str;
        this.results = jSONObjectArr;
        this.lock = obj;
        this.counters = iArr;
        this.progressCallback = sessionRejecter;
        this.names = map;
        this.firstError = atomicReference;
    }

    // Rethrows checked exceptions that call() does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
