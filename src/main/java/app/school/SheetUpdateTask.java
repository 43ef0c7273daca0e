/*
 * Applies one deferred edit to a SheetActivity's data, chosen by action. Actions 0 and 1 set a
 * column title or note and redraw the sheet. Actions 2 and 3 make the same edits but re-render the
 * paper view. Action 4 records an undo snapshot and removes a column. Each branch then marks the
 * matching part, sheet or paper, as dirty.
 */
package app.school;

import com.amintech.demo.SheetActivity;

import java.io.Serializable;
import java.util.ArrayList;

public final class SheetUpdateTask implements Runnable {
    public final int action;
    public final SheetActivity sheet;
    public final int index;
    public final Serializable value;

    /**
     * The list form always sets action 4, the column removal.
     */
    public SheetUpdateTask(SheetActivity sheet, ArrayList value, int index) {
        this.action = 4;
        this.sheet = sheet;
        this.value = value;
        this.index = index;
    }

    public SheetUpdateTask(SheetActivity sheet, int index, String value, int action) {
        this.action = action;
        this.sheet = sheet;
        this.index = index;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                // index must lie within columnTitles, or the assignment throws
                // ArrayIndexOutOfBoundsException.
                sheet.sheetData.columnTitles[index] = (String) this.value;
                sheet.refreshSheet();
                sheet.markDirty("sheet");
                return;
            }
            case 1: {
                sheet.sheetData.columnNotes[index] = (String) this.value;
                sheet.refreshSheet();
                sheet.markDirty("sheet");
                return;
            }
            case 2: {
                SheetData data = sheet.sheetData;
                data.columnTitles[index] = (String) this.value;
                CryptoUtils.renderPaper(sheet, data);
                sheet.markDirty("paper");
                return;
            }
            case 3: {
                SheetData data = sheet.sheetData;
                data.columnNotes[index] = (String) this.value;
                CryptoUtils.renderPaper(sheet, data);
                sheet.markDirty("paper");
                return;
            }
            default: {
                ArrayList snapshot = (ArrayList) this.value;
                // The undo state is saved even when the removal below is skipped because only one
                // column remains.
                sheet.saveUndoState(snapshot);
                // The last remaining column is never removed
                if (sheet.sheetData.columns.size() > 1) {
                    sheet.sheetData.columns.remove(index);
                }
                CryptoUtils.renderPaper(sheet, sheet.sheetData);
                sheet.markDirty("paper");
                return;
            }
        }
    }
}
