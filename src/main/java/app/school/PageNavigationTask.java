/*
 * Runnable for the paged attendance view that carries one page's state. Kind 0 opens the
 * spreadsheet picker with an AttendanceSync, kind 1 runs an AttendanceSync through runSafely, kind
 * 2 renders the previous page and any other kind renders the next one. All branches pass the same
 * school code, params, page, filter, total and flag on unchanged, and differ only in the action
 * and the page index.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.Map;

public final class PageNavigationTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String schoolCode;
    public final Map params;
    public final int page;
    public final ValidationResult filter;
    public final int pageIndex;
    public final int total;
    public final boolean flag;

    /**
     * General constructor, where i4 chooses the branch.
     */
    public PageNavigationTask(MainActivity mainActivity, String str, Map map, int i, ValidationResult validationResult, int i2, int i3, boolean z, int i4) {
        this.kind = i4;
        this.activity = mainActivity;
        this.schoolCode = str;
        this.params = map;
        this.page = i;
        this.filter = validationResult;
        this.pageIndex = i2;
        this.total = i3;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.openSpreadsheetPicker(new AttendanceSync(this.activity, this.schoolCode, this.params, this.page, this.flag, this.filter, this.pageIndex, this.total));
                return;
            case 1:
                // The two AttendanceSync constructors take flag in different positions, so each
                // call must keep its own argument order.
                this.activity.runSafely(new AttendanceSync(this.activity, this.schoolCode, this.params, this.page, this.filter, this.pageIndex, this.total, this.flag));
                return;
            case 2:
                // Previous page: index 3 renders index 2; bounds are left to whoever builds this
                // task.
                this.activity.renderAttendancePage(this.schoolCode, this.params, this.page, this.filter, this.pageIndex - 1, this.total, this.flag);
                return;
            default:
                // Next page: index 3 renders index 4.
                this.activity.renderAttendancePage(this.schoolCode, this.params, this.page, this.filter, this.pageIndex + 1, this.total, this.flag);
                return;
        }
    }

    /**
     * Short constructor that always sets kind 0, the spreadsheet picker branch.
     */
    public PageNavigationTask(MainActivity mainActivity, String str, Map map, int i, boolean z, ValidationResult validationResult, int i2, int i3) {
        this.kind = 0;
        this.activity = mainActivity;
        this.schoolCode = str;
        this.params = map;
        this.page = i;
        this.flag = z;
        this.filter = validationResult;
        this.pageIndex = i2;
        this.total = i3;
    }
}
