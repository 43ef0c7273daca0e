/*
 * Two buttons that share this name, told apart by the constructor. Kind 0 exports the loaded
 * exemptions report of a school to Excel (SchoolTaskCallback 16); kind 1 lists the failed items
 * of a group's transfer PDFs (TransferTask 0), each with a button that downloads it again.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FailedTransfersTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String schoolCode;
    /**
     * The report rows (title, headers, then one row a student) for kind 0, the failed items for
     * kind 1.
     */
    public final List items;

    public FailedTransfersTask(MainActivity activity, String schoolCode, List<List<String>> rows) {
        this.kind = 0;
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.items = rows;
    }

    public FailedTransfersTask(MainActivity activity, List failed, String schoolCode) {
        this.kind = 1;
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.items = failed;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    activity.handleExportResult(SpreadsheetWriter.writeRows(items), "SchoolApp-Exemptions-" + schoolCode + ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                } catch (Exception e) {
                    activity.showErrorDialog(e);
                }
                return;
            default:
                // Each failed item is a student {name, code}; its button downloads that student's
                // transfer PDF again (ActionTask 5).
                activity.getSchoolDisplayName(schoolCode);
                activity.showPage("أعد تنزيل اللي فشل");
                for (Object item : items) {
                    String[] student = (String[]) item;
                    Map<String, String> printed = new LinkedHashMap<>();
                    printed.put("studentCode", student[1]);
                    printed.put("studentName", student[0]);
                    activity.addButton2(student[0] + " • " + student[1], new ActionTask(activity, schoolCode, student, printed, 5));
                }
                activity.addButton2("رجوع للتقارير", new SchoolActionTask3(activity, schoolCode, 14));
        }
    }
}
