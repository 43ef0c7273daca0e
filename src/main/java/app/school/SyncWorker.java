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

import com.amintech.demo.MainActivity;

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
        Set set = this.seenThreads;
        AtomicBoolean atomicBoolean = this.cancelled;
        AtomicInteger atomicInteger = this.nextIndex;
        ArrayList arrayList = this.records;
        SchoolApiClient apiClient = this.fetcher;
        String str = this.schoolCode;
        JSONObject[] jSONObjectArr = this.results;
        Object obj = this.lock;
        int[] iArr = this.counters;
        SessionRejecter sessionRejecter = this.progressCallback;
        Map map = this.names;
        AtomicReference atomicReference = this.firstError;
        Thread currentThread = Thread.currentThread();
        // The thread registers before any work so a failing peer can interrupt it; finally removes
        // it on every exit.
        set.add(currentThread);
        try {
            try {
                while (!atomicBoolean.get()) {
                    int andAdd = atomicInteger.getAndAdd(20);
                    // A start at or past the end means every block has been claimed, so the worker
                    // ends normally.
                    if (andAdd >= arrayList.size()) {
                        return null;
                    }
                    for (int i = andAdd; i < Math.min(andAdd + 20, arrayList.size()); i++) {
                        // Cancellation is checked before and after each fetch, so a request still
                        // in flight when another worker fails has its result thrown away rather
                        // than stored.
                        if (atomicBoolean.get() || currentThread.isInterrupted()) {
                            throw new InterruptedException("sync-cancelled");
                        }
                        KeyedStudent studentRecord2 = (KeyedStudent) arrayList.get(i);
                        String fetchStudent = apiClient.fetchStudent(studentRecord2.studentCode);
                        if (atomicBoolean.get() || currentThread.isInterrupted()) {
                            throw new InterruptedException("sync-cancelled");
                        }
                        jSONObjectArr[i] = SchoolApiClient.buildRecord(fetchStudent, str, studentRecord2.studentCode);
                        synchronized (obj) {
                            iArr[0] = iArr[0] + 1;
                            if (sessionRejecter != null && !atomicBoolean.get()) {
                                // Count and total are read inside the lock, so each posted update
                                // carries a matching pair, such as 37 of 120.
                                int i2 = iArr[0];
                                int size = arrayList.size();
                                String str2 = (String) map.get(studentRecord2.key);
                                // The callback's context is cast to a LoginTask, whose fields
                                // supply the activity, code, TextView and tag for the header
                                // update.
                                LoginTask loginTask = (LoginTask) sessionRejecter.context;
                                MainActivity mainActivity = loginTask.activity;
                                int i3 = loginTask.resultCode;
                                TextView textView = (TextView) loginTask.data;
                                String str3 = loginTask.tag;
                                String[] strArr = MainActivity.demographicKeys;
                                mainActivity.runOnUiThread(new HeaderUpdateRunnable(mainActivity, i3, textView, str3, str2, i2, size));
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
                    if (atomicReference.compareAndSet(null, e)) {
                        atomicBoolean.set(true);
                        for (Thread thread : (Set<Thread>) set) {
                            if (thread != currentThread) {
                                SchoolApiClient.stopThread(thread);
                                thread.interrupt();
                            }
                        }
                    } else if (atomicReference.get() == null) {
                        continue;
                    }
                    throw sneakyThrow(e);
                }
            }
        } finally {
            set.remove(currentThread);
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
