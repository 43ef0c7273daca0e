/*
 * Starts one of two class-list jobs on activity, chosen by kind. Kind 0 runs a read with progress
 * through GradeZipTask, passing a one-entry map of key to value, and ends in
 * SchoolTaskCallback. Any other kind starts a SchoolLoader in the background, and
 * ExportTask receives its result along with the same key, value and dataSource.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.LinkedHashMap;

public final class ClassListTask implements Runnable {
    @Override public final void run() {
        switch (kind) {
            case 0: LinkedHashMap<String, String> extra = new LinkedHashMap<String, String>(); extra.put(key, value); activity.startBackgroundTask("سحب كشوف فصول المدرسة", new GradeZipTask(activity, dataSource, name, extra, 0), new SchoolTaskCallback(activity, name, 12)); break;
            default: activity.startBackgroundTask("فصول الصف من قائمة الطلبة", new SchoolLoader(activity, dataSource, key, value, 1), new ExportTask(activity, value, name, key, dataSource, 2));
        }
    }

    public final int kind;
    public final MainActivity activity;
    public final String key;
    public final String value;
    public final String name;
    public final CachedBatch dataSource;

    /**
     * schoolKey is stored as value and loader as dataSource.
     */
    public ClassListTask(int kind, CachedBatch loader, MainActivity activity, String key, String schoolKey, String name) { this.kind = kind; this.activity = activity; this.key = key; this.value = schoolKey; this.name = name; this.dataSource = loader; }
}
