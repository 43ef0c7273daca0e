/*
 * Takes the dependency the user picked from the transfer form's list (ExportTask2 0, code 3). Each
 * item is a String[] of the district name and the dependency; the pick is stored like the single
 * relation that TransferTask takes by itself, and the schools list is loaded next.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class ChoiceConsumer implements IntConsumer {
    public final MainActivity activity;
    public final ArrayList items;
    public final String schoolId;

    public ChoiceConsumer(MainActivity activity, ArrayList items, String schoolId, int action) {
        this.activity = activity;
        this.items = items;
        this.schoolId = schoolId;
    }

    @Override
    public final void accept(int position) {
        String[] item = (String[]) items.get(position);
        activity.transferForm.districtName = item[0];
        activity.dependency = item[1];
        activity.startSchoolSync(schoolId, "schools");
    }
}
