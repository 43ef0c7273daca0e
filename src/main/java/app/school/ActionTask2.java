/*
 * Dispatches one deferred UI action for a string argument, choosing the branch by an integer code
 * fixed when the task is built. Most branches forward the argument to a single main-activity
 * method. Others check access, start an export, or build a small page of views whose buttons are
 * further runnables (SchoolActionTask, SchoolActionTask3, SchoolCallback) carrying the same argument,
 * so navigation proceeds by chaining these tasks. Guarded branches return silently when
 * checkSchoolAccess or checkAccess fails, and unknown codes fall to the default graduation report
 * menu.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class ActionTask2 implements java.lang.Runnable {
  /**
   * Selects the branch in run(); any value outside 0–28 takes the default branch.
   */
  public final int action;
  public final java.lang.String argument;
  public final com.amintech.demo.MainActivity activity;

  @java.lang.Override public final void run() {
    switch(action){
        case 0:
            activity.showPdfReports(argument);
            break;
        case 1:
            activity.showGraduationReportMenu(argument);
            break;
        case 2:
            activity.showSchoolOptions(argument);
            break;
        case 3:
            activity.showGraduationReportMenu(argument);
            break;
        case 4:
            activity.showGraduationReportMenu(argument);
            break;
        case 5:
            activity.startLogin(argument, false);
            break;
        case 6:
            activity.showGraduationReportMenu(argument);
            break;
        case 7:
            activity.showFormsMenu(argument);
            break;
        case 8:
            activity.extractSchool(argument);
            break;
        case 9:
            activity.extractSchool(argument);
            break;
        case 10:
            // The form is read into the record before the district spinner is loaded; entries are
            // keyed by brchCode with brchDesc as label, and the choice goes to SchoolCallback code
            // 19.
            activity.readFormIntoRecord();
            activity.loadSpinnerFromJson(activity.districtsJson, "brchCode", "brchDesc", "المديرية", new SchoolCallback(activity, argument, 19));
            break;
        case 11:
            // checkAccess receives ActionTask2 code 23, which only calls syncSchool; here
            // syncSchool runs immediately only when checkAccess returns true.
            if (activity.checkAccess(argument, new ActionTask2(activity, argument, 23))) {
              activity.syncSchool(argument);
            }
            break;
        case 12:
            // Puts the argument on the system clipboard as plain text, then confirms with a short
            // toast.
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("كود الإحالة", argument));
            android.widget.Toast.makeText(activity, "تم نسخ كود الإحالة", android.widget.Toast.LENGTH_SHORT).show();
            break;
        case 13:
            // Any exception from building the share message or launching the chooser is shown in
            // an error dialog instead of propagating; launchIntent gets -1 as its second argument.
            try {
                      java.lang.String message = LicenseUtils.buildShareMessage(argument, activity.offerText);
                      android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
                      send.setType("text/plain");
                      send.putExtra(android.content.Intent.EXTRA_TEXT, message);
                      activity.launchIntent(android.content.Intent.createChooser(send, "مشاركة كود الإحالة"), -1);
            }
            catch(Exception ex) {
                      activity.showErrorDialog(ex);
            }
            break;
        case 14:
            activity.showReports(argument);
            break;
        case 15:
            // Same pattern as code 10 for the organisation list, keyed by orgId and handing the
            // choice to SchoolCallback code 20.
            activity.readFormIntoRecord();
            activity.loadSpinnerFromJson(activity.orgsJson, "orgId", "orgName", "الإدارة", new SchoolCallback(activity, argument, 20));
            break;
        case 16:
            activity.showGraduationReportMenu(argument);
            break;
        case 17:
            activity.showGraduationReportMenu(argument);
            break;
        case 18:
            activity.openSpreadsheetPicker(new SchoolTaskCallback(activity, argument, 11));
            break;
        case 19:
            activity.startStudentSearch(argument);
            break;
        case 20:
            // Same pattern for classesArray, keyed by bchCode, with the choice going to
            // SchoolCallback code 21.
            activity.readFormIntoRecord();
            activity.loadSpinnerFromJson(activity.classesArray, "bchCode", "bchDesc", "المدرسة", new SchoolCallback(activity, argument, 21));
            break;
        case 21:
            int color = activity.textColor;
            // Returns before any view is built, so a failed school check leaves the current page
            // in place.
            if (!activity.checkSchoolAccess(argument)) return;
            activity.getSchoolDisplayName(argument);
            activity.showPage("البريد الموحد بكود الطالب");
            activity.addTextView("كود الطالب", 13, color, true);
            // Numeric-only input with 8 dp padding; SchoolActionTask code 3 receives this EditText
            // and the argument, and the back button uses SchoolActionTask3 code 10, which calls
            // showSuccessScreen.
            android.widget.EditText searchBox = new android.widget.EditText(activity);
            searchBox.setTextColor(color);
            searchBox.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            searchBox.setHint("كود الطالب من ملفه");
            searchBox.setBackground(activity.createRoundedBox(android.graphics.Color.WHITE, android.graphics.Color.rgb(209, 221, 235), 10));
            searchBox.setPadding(activity.dpToPx(8), activity.dpToPx(8), activity.dpToPx(8), activity.dpToPx(8));
            activity.contentLayout.addView(searchBox, new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            activity.addButton2("اقرأ الإيميل الموحد", new SchoolActionTask(activity, searchBox, argument, 3));
            activity.addButton2("رجوع للاستعلام الفردي", new SchoolActionTask3(activity, argument, 10));
            break;
        case 22:
            activity.startStudentSearch(argument);
            break;
        case 23:
            activity.syncSchool(argument);
            break;
        case 24:
            if (!activity.checkSchoolAccess(argument)) return;
            boolean hasLocal;
            // A failing cache read counts the same as no local copy, so the user gets the page
            // offering a data pull instead of an error.
            try {
              hasLocal = activity.loadJsonCached(argument) != null;
            }
            catch(Exception ignored) {
              hasLocal = false;
            }
            if (hasLocal) {
              // With a local copy, SchoolTaskCallback code 8 runs through runSafely and no page is
              // built here.
              activity.runSafely(new SchoolTaskCallback(activity, argument, 8));
              return;
            }
            activity.getSchoolDisplayName(argument);
            activity.showPage("استمارة الإحصاء الرسمية");
            activity.addTextView("لا توجد نسخة محلية لهذه المدرسة بعد.", 13, activity.textColor, false);
            // SchoolActionTask3 code 2 syncs only after its own checkAccess passes.
            activity.addButton2("سحب بيانات المدرسة", new SchoolActionTask3(activity, argument, 2));
            break;
        case 25:
            activity.showGraduationReportMenu(argument);
            break;
        case 26:
            activity.showGraduationReportMenu(argument);
            break;
        case 27:
            activity.saveFormToState();
            // Copying means later changes to orderedKeys do not alter the list paged below.
            java.util.ArrayList<java.lang.Object> uniqueUsers = new java.util.ArrayList<java.lang.Object>(activity.orderedKeys);
            if (uniqueUsers.isEmpty()) {
              UiHelper.showMessage(activity, "اختار تلميذ على الأقل");
              return;
            }
            // The selection is exported in pages of 50; the page index resets when the selection changes.
            int users = 50;
            // Ceiling division: 120 selected keys give (120 + 49) / 50 = 3 pages.
            int letterCount = (uniqueUsers.size() + users - 1) / users;
            // Comparing toString() forms means the same keys in a different order count as a new
            // selection.
            if (!uniqueUsers.toString().equals(activity.deviceId)) {
              activity.deviceId = uniqueUsers.toString();
              activity.exportPageIndex = 0;
            }
            // The modulo wraps a stored index past the last page: with 3 pages and exportPageIndex
            // 4 the page is 1, giving subList(50, 100); min() trims the last page, so page 2
            // covers items 100 to 119.
            int userId = activity.exportPageIndex % letterCount;
            java.util.ArrayList<java.lang.Object> pageItems = new java.util.ArrayList<>(uniqueUsers.subList(userId * users, java.lang.Math.min(uniqueUsers.size(), (userId + 1) * users)));
            // These checks run after deviceId and exportPageIndex were updated, so a refused
            // export still records the selection.
            if (!activity.checkSchoolAccess(argument) || !activity.checkAccess(argument, null)) return;
            // EditExportTask receives only the current page; SpreadsheetSaveCallback receives the page number and
            // the page count.
            activity.startBackgroundTask("تصدير Excel للتعديل", new EditExportTask(activity, argument, pageItems), new SpreadsheetSaveCallback(activity, argument, userId, letterCount));
            break;
        case 28:
            // Same two checks as the export before the spreadsheet picker opens with
            // SchoolTaskCallback code 10.
            if (!activity.checkSchoolAccess(argument) || !activity.checkAccess(argument, null)) return;
            activity.openSpreadsheetPicker(new SchoolTaskCallback(activity, argument, 10));
            break;
        default:
            activity.showGraduationReportMenu(argument);
            break;
    }
  }

  /**
   * Parameter order (activity, argument, action) differs from the field order.
   */
  public ActionTask2(MainActivity activity, String argument, int action) {
    this.action = action;
    this.activity = activity;
    this.argument = argument;
  }
}
