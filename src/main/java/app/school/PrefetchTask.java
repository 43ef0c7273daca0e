/*
 * Delivers one prefetched week's ValidationResult to MainActivity. It stores the roster under cacheKey and
 * week, re-renders the attendance page when that exact week is on screen, and records a progress
 * message for the key.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.LinkedHashMap;

public final class PrefetchTask implements Runnable {
    public final MainActivity activity;
    public final String cacheKey;
    public final CachedBatch query;
    public final long timestamp;
    public final SchoolWeek source;
    public final ValidationResult value;
    public final int preparedWeeks;
    public final int totalWeeks;

    @Override
    public final void run() {
        String key = this.cacheKey;
        CachedBatch selection = this.query;
        // A request that is no longer current for this key, selection and timestamp is ignored
        // entirely, including the progress message.
        if (!activity.isRequestCurrent(key, selection, timestamp)) {
            return;
        }
        int wk = this.source.weekNo;
        if (activity.isRequestCurrent(key, selection, timestamp)) {
            // RecordFactory creates the per-key map on first use, and a second roster for the
            // same week replaces the first.
            activity.fieldsByKey.computeIfAbsent(key, new RecordFactory(1)).put(Integer.valueOf(wk), this.value);
            // Re-rendering requires the key to be both displayed and selected, the week to equal
            // retryCount, and the batch sizes to match, so other pages are left untouched.
            if (key.equals(activity.displayedKey) && wk == activity.retryCount && activity.batchSize == activity.displayedBatchSize && key.equals(activity.selectedSchool)) {
                // The displayed entries are copied first, so rendering works on a snapshot of
                // them.
                LinkedHashMap ordered = new LinkedHashMap(activity.displayedEntries);
                activity.displayedKey = "";
                activity.renderAttendancePage(key, ordered, wk, LicenseUtils.orderRoster(this.value, ordered), 0, 20, false);
            }
        }
        activity.putAbsenceMessage(key, "تم تجهيز " + this.preparedWeeks + " من " + this.totalWeeks + " أسبوع؛ القراءات غير المكتملة تظهر عند الاختيار");
    }

    public PrefetchTask(MainActivity activity, String cacheKey, CachedBatch query, long timestamp, SchoolWeek source, ValidationResult value, int preparedCount, int totalCount) {
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.query = query;
        this.timestamp = timestamp;
        this.source = source;
        this.value = value;
        this.preparedWeeks = preparedCount;
        this.totalWeeks = totalCount;
    }
}
