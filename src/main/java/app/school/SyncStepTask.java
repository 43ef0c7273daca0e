/*
 * Carries a school's sync completion and background reads, with mode choosing one of five jobs.
 * Modes 2 and 3 run off the UI thread: each checks the license, calls remote.get(), and then posts
 * a result task or an error task back through runOnUiThread. Modes 0 and 1 end a sync for a school
 * code by removing it from activeSchools and tasks. Each constructor puts its objects into fields
 * whose names do not match their contents, so run casts schoolCode, payload and result by mode.
 */
package app.school;

import android.widget.Toast;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

public final class SyncStepTask implements Runnable {

    public final int mode;

    public final MainActivity activity;

    public final Object schoolCode;

    public final int requestId;

    public final Object payload;

    public final Object result;

    /**
     * This general constructor is the only way to build mode 1 or the delivery mode, and mode 2
     * uses it with mode 4. The caller must order the arguments to suit the branch in run.
     */
    public SyncStepTask(MainActivity activity, Object schoolCode, int requestId, Object payload, Object result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.requestId = requestId;
        this.payload = payload;
        this.result = result;
    }

    public SyncStepTask(MainActivity activity, CallableTask remote, BackgroundWorker task, int requestId, ResultConsumer receiver) {
        this.mode = 2;
        this.activity = activity;
        this.schoolCode = remote;
        this.payload = task;
        this.requestId = requestId;
        this.result = receiver;
    }

    public SyncStepTask(MainActivity activity, CallableTask remote, int requestId, ResultConsumer receiver, String code) {
        this.mode = 3;
        this.activity = activity;
        this.payload = remote;
        this.requestId = requestId;
        this.result = receiver;
        this.schoolCode = code;
    }

    public SyncStepTask(MainActivity activity, String code, JSONObject payload, CachedBatch persist, int requestId) {
        this.mode = 0;
        this.activity = activity;
        this.schoolCode = code;
        this.payload = payload;
        this.result = persist;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // mode 0: sync succeeded, 1: sync failed, 2 and 3: background reads, any other: deliver a read result
        switch (mode) {
        case 0: {
            MainActivity activity = this.activity;
            String code = (String) schoolCode;
            JSONObject payload = (JSONObject) this.payload;
            CachedBatch persist = (CachedBatch) result;
            // The school stops being tracked as syncing before any other step, so a throw in a
            // later step cannot leave it listed.
            activity.activeSchools.remove(code);
            activity.tasks.remove(code);
            activity.cachedSyncs.put(code, payload);
            // commit writes synchronously. The stale flag is cleared, and the last-sync time comes
            // from the payload's syncedAt, or 0 when that key is missing.
            activity.getStatePrefs().edit().putBoolean("snapshotStale/" + code, false).putLong("lastSuccessfulSync/" + code, payload.optLong("syncedAt", 0L)).commit();
            boolean activeSchool = activity.isPlanAllowed(code);
            // trialSync is written only when isPlanAllowed returns true for this code.
            if (activeSchool) { activity.getStatePrefs().edit().putBoolean("trialSync/" + code, true).commit(); }
            // Logging and license recording are each wrapped in their own try block. Any Throwable
            // from them is swallowed, including a JSONException when the students array is
            // missing, so storeBatch still runs.
            try { LoginDiagnostics.enqueueEvent("sync-ok", "", "", code); } catch (Throwable t) {}
            try { LicenseUtils.recordSync(activity, activity.keyPair, code, true, payload.getJSONArray("students").length(), ""); } catch (Throwable t) {}
            activity.storeBatch(persist, code);
            // The report menu opens only when requestId equals activity.batchSize. For example, 3
            // and 3 open the menu, while 2 and 3 only show a long toast.
            if (requestId == activity.batchSize) { activity.showReportMenu(code); } else { Toast.makeText(activity, "اكتملت مزامنة المدرسة " + code, Toast.LENGTH_LONG).show(); }
        } break;
        case 1: {
            String code = (String) schoolCode;
            LoadResult result = (LoadResult) payload;
            Exception failure = (Exception) this.result;
            activity.activeSchools.remove(code);
            activity.tasks.remove(code);
            // The card and the back button (ActionTask2 kind 9) appear only for a matching
            // requestId, and the card title depends on result.success. The error dialog is shown
            // whenever success is false, whatever the requestId.
            if (requestId == activity.batchSize) {
                activity.addCard(result.success ? "ألغيت المزامنة" : "لم تعتمد المزامنة الجديدة", "النسخة المحلية السابقة لم تتغير. أعد المحاولة بنفسك بعد مراجعة سبب الفشل.");
                activity.addButton2("رجوع للمدرسة", new ActionTask2(activity, code, 9));
            }
            if (!result.success) { activity.showErrorDialog(failure); }
        } break;
        case 2: {
            MainActivity activity = this.activity;
            CallableTask remote = (CallableTask) schoolCode;
            BackgroundWorker task = (BackgroundWorker) payload;
            ResultConsumer receiver = (ResultConsumer) result;
            try {
                // checkLicenseValidity sits inside the try. If it throws, remote.get() is never
                // called, and the exception goes to MainActivityTask like any read failure.
                activity.checkLicenseValidity();
                Object value = remote.get();
                // Wraps the value in a mode 4 SyncStepTask so it is delivered on the UI thread
                // together with the worker, which is needed for the loaderTask and cancellation
                // checks.
                activity.runOnUiThread(new SyncStepTask(activity, task, requestId, receiver, value, 4));
            } catch (Exception ex) { activity.runOnUiThread(new MainActivityTask(activity, task, requestId, ex)); }
        } break;
        case 3: {
            MainActivity activity = this.activity;
            CallableTask remote = (CallableTask) payload;
            ResultConsumer receiver = (ResultConsumer) result;
            String scope = (String) schoolCode;
            try {
                activity.checkLicenseValidity();
                Object value = remote.get();
                activity.runOnUiThread(new MainActivityTask(activity, requestId, receiver, value, 3));
            } catch (Exception ex) {
                // The event tag comes from substring tests on scope, made in order, so the first
                // matching word decides the tag. A scope that matches none of them is logged as
                // read-fail.
                LoginDiagnostics.enqueueEvent(scope.contains("غياب") ? "absence-fail" : (scope.contains("تلميذ") || scope.contains("شؤون") || scope.contains("الطلبة") ? "pupils-fail" : "read-fail"), ex.getMessage(), ex.getClass().getSimpleName(), activity.selectedSchool);
                activity.runOnUiThread(new MainTask(activity, requestId, ex, 2));
            }
        } break;
        default: {
            BackgroundWorker task = (BackgroundWorker) schoolCode;
            ResultConsumer receiver = (ResultConsumer) payload;
            Object value = result;
            // Clears loaderTask only if it still points to this worker, so a newer loader set in
            // the meantime is kept.
            if (activity.loaderTask == task) { activity.loaderTask = null; }
            // The receiver runs only when the activity is not finishing and requestId equals
            // batchSize; otherwise the value is dropped. A cancelled worker still delivers its
            // partial value and then adds a card saying the result is partial. Any exception from
            // the receiver goes to showErrorDialog.
            if (!activity.isFinishing() && requestId == activity.batchSize) { activity.endBackgroundTask(); try { receiver.accept(value); if (task.running) { activity.addCard("أوقفت بقية القراءة", "النتيجة جزئية، ليست المدرسة كلها. راجع بيان النجاح والفشل والقراءات غير المتحققة قبل التصدير."); } } catch (Exception ex) { activity.showErrorDialog(ex); } }
        } break;
        }
    }

}
