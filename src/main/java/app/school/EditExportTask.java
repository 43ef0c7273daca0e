/*
 * Builds the spreadsheet of one page of the selected students for editing (ActionTask2 27); get()
 * returns the workbook bytes that SpreadsheetSaveCallback saves.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class EditExportTask implements CallableTask {
    public final MainActivity activity;
    public final String schoolCode;
    public final ArrayList students;

    public EditExportTask(MainActivity activity, String schoolCode, ArrayList students) {
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.students = students;
    }

    // The header row, then each student's row as the site has them now (read one at a time).
    @Override
    public Object get() throws Exception {
        SchoolApiClient client = activity.createApiClient(schoolCode);
        LinkedHashMap<String, String> levels = client.levelNames(schoolCode);
        ArrayList<List<String>> rows = new ArrayList<>();
        rows.add(StudentExport.exportHeaders);
        for (Object code : students) {
            SchoolApiClient.throttle();
            rows.add(StudentExport.rowValues(client.fetchStudent(schoolCode, (String) code), levels));
        }
        return SpreadsheetWriter.writeRows(rows);
    }
}
