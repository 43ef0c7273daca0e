/*
 * Starts one of two progress-tracked reads on the activity, chosen by kind. Both branches copy
 * params into a new LinkedHashMap and pass it with the callback and query to a GradeZipTask,
 * paired with a SchoolTaskCallback. Only the title text and the numeric codes differ.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FetchTask implements Runnable {
    public final int kind;  // 0 = pull the school's class lists, otherwise pull the review of all grades
    public final MainActivity activity;
    public final String query;
    public final Map params;
    public final CachedBatch callback;
    public FetchTask(MainActivity activity, String query, Map params, CachedBatch callback, int kind) { this.kind = kind; this.activity = activity; this.query = query; this.params = params; this.callback = callback; }
    @Override public void run() {
        switch (kind) {
            case 0: {
                // The copy keeps later changes to the caller's map from reaching the read already
                // in progress.
                LinkedHashMap paramsCopy = new LinkedHashMap(params);
                // Kind 0 passes 0 to GradeZipTask and 12 to SchoolTaskCallback; the other
                // branch passes 1 and 14.
                activity.startBackgroundTask("سحب كشوف فصول المدرسة", new GradeZipTask(activity, callback, query, paramsCopy, 0), new SchoolTaskCallback(activity, query, 12));
                break;
            }
            default: {
                LinkedHashMap paramsCopy = new LinkedHashMap(params);
                activity.startBackgroundTask("سحب مراجعة جميع صفوف المدرسة", new GradeZipTask(activity, callback, query, paramsCopy, 1), new SchoolTaskCallback(activity, query, 14));
                break;
            }
        }
    }
}
