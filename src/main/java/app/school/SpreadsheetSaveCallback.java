/*
 * Receives the spreadsheet bytes for one export part and saves them, unless the selected school
 * has changed since the export began. It then advances the activity's part index cyclically and
 * reopens the student editor. A part suffix is added to the file name only when there is more than
 * one part.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class SpreadsheetSaveCallback implements ResultConsumer {
    public final MainActivity activity;
    public final String className;
    public final int index;
    public final int total;

    @Override // app.school.ResultConsumer
    public final void accept(Object result) {
        byte[] excelData = (byte[]) result;
        if (!activity.selectedSchool.equals(this.className)) {
            UiHelper.showMessage(activity, "المدرسة اتغيرت، التصدير اتوقف");
            return;
        }

        int nextIndex = index + 1;
        // Wraps to 0 after the last part: with total 3 and index 2 the next index is 0, while the
        // file suffix uses 3.
        activity.exportPageIndex = nextIndex % total;
        activity.showStudentEditor(this.className);
        String suffix = total > 1 ? UiHelper.concat("-", nextIndex) : "";
        activity.handleExportResult(excelData, "Sampleworks-pupil-edit-" + this.className + suffix + ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    public SpreadsheetSaveCallback(MainActivity activity, String className, int index, int total) {
        this.activity = activity;
        this.className = className;
        this.index = index;
        this.total = total;
    }
}
