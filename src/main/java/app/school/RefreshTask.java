/*
 * The step that ExportTask2 kind 2 runs through runSafely for a school and the items of the
 * import-and-save flow: it redraws their preview.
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

    // Shows the preview of the items (StudentRecords) again, with the choices made since.
    @Override
    public void run() {
        new SchoolTaskCallback(activity, schoolId, 9).accept(items);
    }
}
