/*
 * Re-renders an attendance page after a background step, but only if the activity still holds the
 * batch size, page data, selected school and cached school entry captured at construction. If
 * anything changed, or the activity is finishing, it does nothing. The captured result must have
 * no errors, no warnings, no modified flag and every pending item done; otherwise a long toast is
 * shown. On success the result may be cached per tab. The page is then rendered twice, with the
 * earlier absence days and selected codes merged back in between.
 */
package app.school;

import android.widget.Toast;

import com.amintech.demo.MainActivity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class StateRestoreTask implements Runnable {
    public final MainActivity activity;
    public final int tabIndex;
    public final String key;
    public final Map map;
    public final ValidationResult data;
    public final int sortOrder;
    public final int filter;
    public final int revision;
    public final ValidationResult expectedState;
    public final CachedBatch expectedValue;

    public StateRestoreTask(MainActivity mainActivity, int batchSize, ValidationResult pageData, String selectedSchool, CachedBatch selectedValue, ValidationResult data, Map map, int tabIndex, int sortOrder, int filter) {
        this.activity = mainActivity;
        this.revision = batchSize;
        this.expectedState = pageData;
        this.key = selectedSchool;
        this.expectedValue = selectedValue;
        this.data = data;
        this.map = map;
        this.tabIndex = tabIndex;
        this.sortOrder = sortOrder;
        this.filter = filter;
    }

    @Override public void run() {
        Set set = activity.selectedCodes;
        Map days = activity.absenceDays;
        // pageData and the cached school are compared by identity, so a reload that produced equal
        // but new objects still counts as a change and cancels the restore.
        if (!activity.isFinishing() && activity.batchSize == this.revision && activity.pageData == this.expectedState && this.key.equals(activity.selectedSchool) && activity.getCachedSchool(this.key) == this.expectedValue) {
            // A null result counts as invalid, so it takes the toast branch.
            boolean valid = data != null && data.errors == 0 && data.warnings == 0 && !data.modified;
            // Every pending item has to be done before the week is shown again.
            if (valid) for (Object item : data.items) {
                if (!((PendingRequest) item).done) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                // Copies are taken before the first render so that earlier entries can be merged
                // back into the live collections afterwards. For a day present both before and
                // after, putAll restores the earlier value: a day that held 1 and was re-rendered
                // as 2 ends up as 1.
                Map preservedDays = new LinkedHashMap<>(days);
                Set preservedSet = new LinkedHashSet<>(set);
                MapListPair row = activity.absenceBySchool.get(this.key);
                // The result is cached only when a stored row exists for this school and its key
                // set equals the map's exactly. The RecordFactory creates the inner map the
                // first time a key is seen, and the tab index then maps to data.
                if (row != null && map.keySet().equals(row.map.keySet()))
                activity.fieldsByKey.computeIfAbsent(this.key, new RecordFactory(3)).put(tabIndex, data);
                activity.renderAttendancePage(this.key, map, tabIndex, data, sortOrder, filter, false);
                days.putAll(preservedDays);
                set.addAll(preservedSet);
                // Renders again so the page reflects the merged days and keys, not only what the
                // first render produced.
                activity.renderAttendancePage(this.key, map, tabIndex, data, sortOrder, filter, false);
            } else Toast.makeText(activity, "تعذرت إعادة قراءة الأسبوع بعد الرفع", Toast.LENGTH_LONG).show();
        }
    }
}
