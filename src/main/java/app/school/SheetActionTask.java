/*
 * Runs one of a fixed set of screen actions on a SheetActivity, chosen by the integer passed at
 * construction, so a single Runnable class can serve many buttons and callbacks. Most actions
 * change a field or a settings flag on the activity, persist the settings with saveSettings, and
 * then redraw a page with showPage. Two actions build .xlsx workbooks through
 * CryptoUtils.toSpreadsheet and hand the bytes to saveFile. One action opens the system document
 * picker. Failures in the export and picker paths become toasts instead of propagating out of run.
 */
package app.school;

import android.content.Intent;

import com.amintech.demo.SheetActivity;

import java.util.ArrayList;

public final class SheetActionTask implements Runnable {
    /**
     * Action selector read once in run; values 0 to 28 have their own case, and every other value,
     * including negatives, falls to the default case.
     */
    public final int action;
    /**
     * Activity every action reads from and writes to; it is held for the life of this task.
     */
    public final SheetActivity sheetActivity;
    public SheetActionTask(SheetActivity sheetActivity, int action) {
        this.action = action;
        this.sheetActivity = sheetActivity;
    }
    @Override
    public final void run() {
        // Every case ends in return, so no case falls through into the next one.
        switch (action) {
            case 0:
                try {
                    // The rows are built once and reused for both storeRows and buildSheet, so the
                    // stored rows and the exported workbook come from the same data.
                    ArrayList<ArrayList<String>> buildRows = sheetActivity.buildRows(sheetActivity.reportKind);
                    sheetActivity.storeRows(sheetActivity.reportKind, buildRows);
                    byte[] bytes = CryptoUtils.toSpreadsheet(sheetActivity.buildSheet(sheetActivity.reportKind, buildRows));
                    int kind = sheetActivity.reportKind;
                    // The file name depends on the report kind: 0 and 1 each get their own name,
                    // and any other value gets the third name; ".xlsx" is appended in every case.
                    sheetActivity.saveFile(bytes, (kind == 0 ? "كشف-الأسابيع" : kind == 1 ? "كشف-المتوسط" : "سجل-الغياب").concat(".xlsx"), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    return;
                } catch (Exception e) {
                    StringBuilder message = new StringBuilder().append("التصدير فشل: ");
                    // If the exception has no message, fixed fallback text is used, so the toast
                    // never shows the word null.
                    sheetActivity.showToast(message.append(e.getMessage() == null ? "خطأ غير معروف" : e.getMessage()).toString());
                    return;
                }
            case 1:
                sheetActivity.reload();
                return;
            case 2:
                // XOR with true flips the flag, for example false to true. Settings are saved
                // before the sheet page is redrawn.
                sheetActivity.settings.strictMode ^= true;
                sheetActivity.saveSettings();
                sheetActivity.showPage("sheet");
                return;
            case 3:
                sheetActivity.settings.showAverages ^= true;
                sheetActivity.saveSettings();
                sheetActivity.showPage("sheet");
                return;
            case 4:
                sheetActivity.settings.showAttendance ^= true;
                sheetActivity.saveSettings();
                sheetActivity.showPage("sheet");
                return;
            case 5:
                // Redraws the sheet page without changing any state.
                sheetActivity.showPage("sheet");
                return;
            case 6:
                // Cases 6 and 13 both run exportSheet, cases 7 and 15 both run exportPaper, and
                // cases 1 and 16 both run reload.
                sheetActivity.exportSheet();
                return;
            case 7:
                sheetActivity.exportPaper();
                return;
            case 8:
                // Returns the scroll view to its top-left corner.
                sheetActivity.scrollView.scrollTo(0, 0);
                return;
            case 9:
                sheetActivity.finish();
                return;
            case 10:
                sheetActivity.getClass();
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/octet-stream"});
                try {
                    // The chosen file comes back to the activity's result callback with request
                    // code 71, so that callback must match on the same number.
                    sheetActivity.startActivityForResult(intent, 71);
                    return;
                } catch (Exception e) {
                    // startActivityForResult throws when no installed app handles the intent; any
                    // such exception is caught here and shown as a toast.
                    sheetActivity.showToast("مفيش تطبيق ملفات على الجهاز");
                    return;
                }
            case 11:
                try {
                    ArrayList sheetModels = new ArrayList<>();
                    // A header row of four columns, followed by three sample data rows, forms a
                    // template workbook for the user to fill in.
                    sheetModels.add(CryptoUtils.row("اسم التلميذ", "الصف", "الفصل", "رقم الجلوس"));
                    sheetModels.add(CryptoUtils.row("محمد أحمد", "الأول", "1", "101"));
                    sheetModels.add(CryptoUtils.row("مريم سيد", "الأول", "1", "102"));
                    sheetModels.add(CryptoUtils.row("يوسف حسن", "الثاني", "3", "201"));
                    ArrayList sheetModelsSub = new ArrayList<>();
                    // One width per column: four widths for the four columns of each row.
                    sheetModelsSub.add(new SheetModel("بيانات التلاميذ", sheetModels, new float[]{34f, 14f, 12f, 14f}, false, 0, 0));
                    byte[] bytes2 = CryptoUtils.toSpreadsheet(sheetModelsSub);
                    sheetActivity.saveFile(bytes2, "نموذج-بيانات-التلاميذ.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    return;
                } catch (Exception e) {
                    sheetActivity.showToast("فشل: " + e.getMessage());
                    return;
                }
            case 12:
                sheetActivity.showPage("paper");
                return;
            case 13:
                sheetActivity.exportSheet();
                return;
            case 14:
                sheetActivity.showPage("settings");
                return;
            case 15:
                sheetActivity.exportPaper();
                return;
            case 16:
                sheetActivity.reload();
                return;
            case 17:
                // Goes back to the default report kind and the first page before the paper page is
                // shown.
                sheetActivity.reportKind = sheetActivity.defaultKind;
                sheetActivity.pageNo = 0;
                sheetActivity.showPage("paper");
                return;
            case 18:
                // Acts as back navigation: from the settings page it returns to the sheet, and
                // from any other page it closes the activity.
                if ("settings".equals(sheetActivity.currentPage)) {
                    sheetActivity.showPage("sheet");
                    return;
                } else {
                    sheetActivity.finish();
                    return;
                }
            case 19:
                // Cases 19 and 20 set the column group size to 3 or 4, and then redraw settings so
                // the new choice is shown.
                sheetActivity.settings.columnGroupSize = 3;
                sheetActivity.saveSettings();
                sheetActivity.showPage("settings");
                return;
            case 20:
                sheetActivity.settings.columnGroupSize = 4;
                sheetActivity.saveSettings();
                sheetActivity.showPage("settings");
                return;
            case 21:
                // pageNo is left as it is here, while case 24 resets it to 0 when it switches to
                // kind 2.
                sheetActivity.reportKind = 1;
                sheetActivity.showPage("sheet");
                return;
            case 22:
                SheetSettings schoolSettings = sheetActivity.settings;
                // The result always falls in 1..7. A firstWeekday of 1 gives (1+3)%7+1 = 5; a
                // firstWeekday of 7 gives 10%7+1 = 4, which wraps past 7. Case 23 adds one more
                // day: 1 gives 6.
                schoolSettings.lastWeekday = (schoolSettings.firstWeekday + 3) % 7 + 1;
                sheetActivity.saveSettings();
                sheetActivity.showPage("settings");
                return;
            case 23:
                SheetSettings schoolSettings2 = sheetActivity.settings;
                schoolSettings2.lastWeekday = (schoolSettings2.firstWeekday + 4) % 7 + 1;
                sheetActivity.saveSettings();
                sheetActivity.showPage("settings");
                return;
            case 24:
                sheetActivity.reportKind = 2;
                sheetActivity.pageNo = 0;
                sheetActivity.showPage("sheet");
                return;
            case 25:
                // Cases 25 to 28 and the default flip a display flag and then redraw the settings
                // page instead of the sheet.
                sheetActivity.settings.showStamp ^= true;
                sheetActivity.saveSettings();
                sheetActivity.showPage("settings");
                return;
            case 26:
                sheetActivity.settings.showRemarks ^= true;
                sheetActivity.saveSettings();
                sheetActivity.showPage("settings");
                return;
            case 27:
                sheetActivity.settings.lockCells ^= true;
                sheetActivity.saveSettings();
                sheetActivity.showPage("settings");
                return;
            case 28:
                sheetActivity.settings.showSummary ^= true;
                sheetActivity.saveSettings();
                sheetActivity.showPage("settings");
                return;
            default:
                // Reached by 29 and by any other value not listed, and flips showPercent.
                SheetSettings schoolSettings3 = sheetActivity.settings;
                schoolSettings3.showPercent ^= true;
                sheetActivity.saveSettings();
                sheetActivity.showPage("settings");
                return;
        }
    }
}
