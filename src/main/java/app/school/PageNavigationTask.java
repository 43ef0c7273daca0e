/*
 * Runnable for the paged attendance view that carries one page's state. Kind 0 opens the
 * spreadsheet picker with an AttendanceSync, kind 1 runs an AttendanceSync through runSafely, kind
 * 2 renders the previous page and any other kind renders the next one. All branches pass the same
 * school code, params, mode, selection, count and refresh on unchanged, and differ only in the
 * action and the page.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.Map;

public final class PageNavigationTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String schoolCode;
    public final Map params;
    public final int mode;
    public final ValidationResult selection;
    public final int page;
    public final int count;
    public final boolean refresh;

    /**
     * General constructor, where kind chooses the branch.
     */
    public PageNavigationTask(MainActivity activity, String schoolCode, Map params, int mode, ValidationResult selection, int page, int count, boolean refresh, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.params = params;
        this.mode = mode;
        this.selection = selection;
        this.page = page;
        this.count = count;
        this.refresh = refresh;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.openSpreadsheetPicker(new AttendanceSync(this.activity, this.schoolCode, this.params, this.mode, this.refresh, this.selection, this.page, this.count));
                return;
            case 1:
                // The two AttendanceSync constructors take refresh in different positions, so each
                // call must keep its own argument order.
                this.activity.runSafely(new AttendanceSync(this.activity, this.schoolCode, this.params, this.mode, this.selection, this.page, this.count, this.refresh));
                return;
            case 2:
                // Previous page: index 3 renders index 2; bounds are left to whoever builds this
                // task.
                this.activity.renderAttendancePage(this.schoolCode, this.params, this.mode, this.selection, this.page - 1, this.count, this.refresh);
                return;
            default:
                // Next page: index 3 renders index 4.
                this.activity.renderAttendancePage(this.schoolCode, this.params, this.mode, this.selection, this.page + 1, this.count, this.refresh);
                return;
        }
    }

    /**
     * Short constructor that always sets kind 0, the spreadsheet picker branch.
     */
    public PageNavigationTask(MainActivity activity, String schoolCode, Map params, int mode, boolean refresh, ValidationResult selection, int page, int count) {
        this.kind = 0;
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.params = params;
        this.mode = mode;
        this.refresh = refresh;
        this.selection = selection;
        this.page = page;
        this.count = count;
    }
}
