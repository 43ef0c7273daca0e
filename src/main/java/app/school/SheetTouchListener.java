/*
 * Turns a finger lift on the sheet view into a cell selection. The touch point is scaled from view
 * pixels to sheet units using the grid kept in static fields of LicenseUtils, then matched to a
 * row and a column, and the LessonEntry found is handed to the activity. Other actions, and
 * touches outside the grid, are consumed without effect.
 */
package app.school;

import android.view.MotionEvent;
import android.view.View;

import com.amintech.demo.SheetActivity;

import java.util.ArrayList;

public final class SheetTouchListener implements View.OnTouchListener {
    public final SheetActivity activity;
    public final ArrayList cells;

    public SheetTouchListener(SheetActivity activity, ArrayList cells) {
        this.activity = activity;
        this.cells = cells;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int width = view.getWidth();
            int height = view.getHeight();
            if (width > 0 && height > 0) {
                // map the touch point into sheet coordinates, then find the tapped cell
                float scaledCell = 3F * LicenseUtils.scaleX;
                float scaledHeight = 3F * LicenseUtils.scaleY;
                // The factor 3 cancels out, so x is the touch's fraction of the width times
                // scaleX: a tap at 540 of 1080 px with scaleX 600 gives x = 300.
                float x = event.getX() / (float) width * scaledCell / 3F;
                float y = event.getY() / (float) height * scaledHeight / 3F;
                int[] cellIds = null;
                // Requires a built grid and a y within it; both the top and the bottom edge count
                // as inside.
                if (LicenseUtils.columnStarts != null && LicenseUtils.rowCount > 0 &&
                        !(LicenseUtils.rowHeight <= 0F) && !(y < LicenseUtils.topOffset) &&
                        !(y > LicenseUtils.topOffset + (float) LicenseUtils.rowCount * LicenseUtils.rowHeight)) {
                    // Floor division picks the row; a tap exactly on the bottom edge gives row ==
                    // rowCount, which the next check rejects.
                    int row = (int) Math.floor((y - LicenseUtils.topOffset) / LicenseUtils.rowHeight);
                    if (row >= 0 && row < LicenseUtils.rowCount) {
                        // The first column whose inclusive x range holds the point wins, so a tap
                        // on a shared border selects the earlier column.
                        for (int column = 0; column < LicenseUtils.columnStarts.length; column++) {
                            if (x >= LicenseUtils.columnStarts[column] && x <= LicenseUtils.columnEnds[column]) {
                                // Holds the absolute row, offset by firstRow, followed by the
                                // column's two slot values.
                                cellIds = new int[]{LicenseUtils.firstRow + row, LicenseUtils.rowSlots[column], LicenseUtils.colSlots[column]};
                                break;
                            }
                        }
                    }
                }
                // The absolute row indexes cells, so a row past the end of the list is ignored.
                // selectedColumn is updated before onCellSelected is called.
                if (cellIds != null && cellIds[0] >= 0 && cellIds[0] < cells.size()) {
                    activity.selectedColumn = cellIds[1];
                    activity.onCellSelected((LessonEntry) cells.get(cellIds[0]), cellIds[2]);
                }
            }
        }
        // Returns true for every event, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
