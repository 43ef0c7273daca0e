/*
 * Sets one entry of the sheet's checked array, then resets to page 0 before rebuilding and
 * updating, so the rebuilt content is shown from its first page.
 */
package app.school;

import com.amintech.demo.SheetActivity;

public final class SheetCheckTask implements Runnable {
    public final SheetActivity activity;
    public final int index;
    public final boolean value;

    public SheetCheckTask(SheetActivity liveSheetActivity, int id, boolean selected) {
        this.activity = liveSheetActivity;
        this.index = id;
        this.value = selected;
    }

    @Override public void run() {
        // index must lie within the checked array, or this throws ArrayIndexOutOfBoundsException.
        activity.sheetData.checked[index] = value;
        activity.pageNo = 0;
        activity.rebuildList();
        activity.showPage("sheet");
    }
}
