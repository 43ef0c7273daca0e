/*
 * Applies the result of a background load to MainActivity: a weekly absence list, a finished week
 * load, or school metadata, chosen by action. Every branch first calls isRequestCurrent with the
 * key, batch and request id, and drops the payload when that returns false, so results from a
 * replaced request are ignored. The payload's type depends on the action: a MapListPair for 0 and
 * 1, and a JSONObject otherwise.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class LoadRunnable implements Runnable {

    public final int action;

    public final CachedBatch context;

    public final MainActivity activity;

    public final Object payload;

    public final String key;

    public final long requestId;

    public LoadRunnable (MainActivity activity, String key, CachedBatch context, long requestId, Object payload, int action) {

        this.action = action;

        this.activity = activity;

        this.key = key;

        this.context = context;

        this.requestId = requestId;

        this.payload = payload;

    }

    @Override
    public final void run () {

        switch (this.action) {

            case 0:

                MainActivity activity = this.activity;

                String weekKey = this.key;

                CachedBatch weekBatch = this.context;

                long weekRequest = this.requestId;

                MapListPair mapListPair = (MapListPair) this.payload;

                List weeks = mapListPair.list;


                if (activity.isRequestCurrent(weekKey, weekBatch, weekRequest)) {

                    // The new pair replaces any earlier one, and the key's field map is reset to
                    // empty.
                    activity.absenceBySchool.put(weekKey, mapListPair);

                    activity.fieldsByKey.put(weekKey, new HashMap<>());

                    // Redraws only when the displayed week equals batchSize and this key is both
                    // the current and the selected school.
                    if (activity.displayedWeek == activity.batchSize && weekKey.equals(activity.currentKey) && weekKey.equals(activity.selectedSchool)) {

                        // Week choice: pickedWeek when it is nonzero; otherwise the first entry's
                        // weekNo, or pickedWeek (zero) if the list is empty. For example,
                        // pickedWeek 0 with a first weekNo of 7 gives 7.
                        activity.showAbsenceWeek(weekKey, activity.pickedWeek == 0 ? (weeks.isEmpty() ? activity.pickedWeek : ((SchoolWeek) weeks.get(0)).weekNo) : activity.pickedWeek, activity.displayedEditable);

                    }

                }

                return;

            case 1:

                MainActivity loadedActivity = this.activity;

                String loadedKey = this.key;

                CachedBatch loadedBatch = this.context;

                long loadedRequest = this.requestId;

                MapListPair loadedPair = (MapListPair) this.payload;


                if (loadedActivity.isRequestCurrent(loadedKey, loadedBatch, loadedRequest)) {

                    loadedActivity.absenceFlagged.remove(loadedKey);

                    loadedActivity.runningThreads.remove(loadedKey);

                    // A snapshot is stored only when the package name equals the fixed developer
                    // package, only for a non-null batch whose key matches, and only under the
                    // ObjectRegistry class lock.
                    boolean isDeveloperBuild = loadedActivity.getPackageName().equals("com.amintech.fresh.developer");

                    if (isDeveloperBuild) {

                        Map map = loadedPair.map;

                        List<SchoolWeek> list = loadedPair.list;

                        Map defaultIfNull = loadedActivity.fieldsByKey.getOrDefault(loadedKey, Collections.emptyMap());

                        HashMap registryEntries = ObjectRegistry.entries;

                        synchronized (ObjectRegistry.class) {

                            if (loadedBatch != null) {

                                if (loadedKey.equals(loadedBatch.key)) {

                                    ObjectRegistry.entries.put(loadedKey, new ProfileSnapshot(loadedBatch.payload, map, list, defaultIfNull));

                                }

                            }

                        }

                    }

                    loadedActivity.putAbsenceMessage(loadedKey, "انتهى تحميل الأسابيع؛ أي قراءة ناقصة تظهر داخل أسبوعها");

                }

                return;

            default:

                MainActivity metadataActivity = this.activity;

                String metadataKey = this.key;

                CachedBatch metadataBatch = this.context;

                long metadataRequest = this.requestId;

                JSONObject metadata = (JSONObject) this.payload;


                if (metadataActivity.isRequestCurrent(metadataKey, metadataBatch, metadataRequest)) {

                    // apply() writes asynchronously and stores the JSON text under
                    // "schoolMetadata/" plus the key.
                    metadataActivity.getStatePrefs().edit().putString("schoolMetadata/" + metadataKey, metadata.toString()).apply();

                }

        }

    }
}
