/*
 * Receives a picked position, saves the current form into activity state, updates one stored
 * value, and reopens the student editor with the same label. Action 0 ignores the position and
 * resets "s2" to "0"; any other action stores the position in editField.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.function.IntConsumer;

/**
 * Handles a selected position and reopens the student editor.
 */
public final class SelectionConsumer implements IntConsumer {
    public final int action;
    public final MainActivity activity;
    public final String label;

    public SelectionConsumer(MainActivity activity, String label, int action) {
        this.action = action;
        this.activity = activity;
        this.label = label;
    }

    @Override
    public final void accept(int position) {
        String l = this.label;
        switch (this.action) {
            case 0:
                // Runs before the editor is shown again, so the current inputs are captured before
                // it is rebuilt.
                activity.saveFormToState();
                activity.formValues.put("s2", "0");
                activity.showStudentEditor(l);
                break;
            default:
                activity.saveFormToState();
                activity.editField = position;
                activity.showStudentEditor(l);
                break;
        }
    }
}
