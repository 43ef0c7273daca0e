/*
 * Two buttons that share this name, told apart by the constructor. Kind 0 exports the loaded
 * exemptions report of a school to Excel (SchoolTaskCallback 16, job F6); kind 1 downloads again
 * the failed items of a group's transfer PDFs (TransferTask 0, job G2).
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.List;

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
                throw new UnsupportedOperationException("G2");
        }
    }
}
