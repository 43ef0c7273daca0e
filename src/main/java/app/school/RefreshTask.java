/*
 * The step that ExportTask2 kind 2 runs through runSafely for a school and the items of the
 * import-and-save flow; its work belongs to job E6.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;

public final class RefreshTask implements ResultCallback {
    public final MainActivity activity;
    public final String schoolId;
    public final ArrayList items;

    public RefreshTask(MainActivity activity, String schoolId, ArrayList items) {
        this.activity = activity;
        this.schoolId = schoolId;
        this.items = items;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("E6");
    }
}
