/*
 * Builds the spreadsheet of one page of the selected students for editing (ActionTask2 27); get()
 * returns the workbook bytes that SpreadsheetSaveCallback saves.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;

public final class EditExportTask implements CallableTask {
    public final MainActivity activity;
    public final String schoolCode;
    public final ArrayList students;

    public EditExportTask(MainActivity activity, String schoolCode, ArrayList students) {
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.students = students;
    }

    @Override
    public Object get() {
        throw new UnsupportedOperationException("E6");
    }
}
