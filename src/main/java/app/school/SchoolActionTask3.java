/*
 * Companion dispatcher to ActionTask2: runs one deferred action for a string argument selected by
 * an integer code. Simple codes forward to one main-activity method, while others check access,
 * start background report jobs or build pages whose buttons are further SchoolActionTask3
 * instances with the same argument. Guarded branches return without feedback when a check fails.
 * Codes 19 and 20 behave identically, as do 12, 14 and 21, and 10 and 28; unknown codes start a
 * student search.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class SchoolActionTask3 implements java.lang.Runnable {
  public final int action;
  public final java.lang.String argument;
  public final com.amintech.demo.MainActivity activity;

  @java.lang.Override public final void run() {
    switch(action){
        case 0:
            activity.showGraduationReportMenu(argument);
            break;
        case 1:
            activity.showGraduationReportMenu(argument);
            break;
        case 2:
            // checkAccess receives code 18, which only syncs; the immediate sync happens only when
            // it returns true.
            if (activity.checkAccess(argument, new SchoolActionTask3(activity, argument, 18))) {
              activity.syncSchool(argument);
            }
            break;
        case 3:
            activity.downloadReport(argument, 17);
            break;
        case 4:
            activity.downloadReport(argument, 21);
            break;
        case 5:
            activity.openSchoolDetails(argument);
            break;
        case 6:
            activity.showGradeSummary(argument);
            break;
        case 7:
            // The page is built only after the school check: a load button (19), a header row, an
            // export button (20) and a back button (21); codes 19 and 20 both call
            // loadExemptionReport after checkAccess.
            if (!activity.checkSchoolAccess(argument)) return;
            activity.getSchoolDisplayName(argument);
            activity.showPage("متابعة وتقرير الإعفاءات");
            activity.addButton2("تحميل تقرير الإعفاءات", new SchoolActionTask3(activity, argument, 19));
            activity.addHeaderRow(new java.lang.String[]{"الكود", "اسم التلميذ", "الفصل", "الإعفاء"});
            activity.addButton2("تصدير تقرير الإعفاءات Excel", new SchoolActionTask3(activity, argument, 20));
            activity.addButton2("رجوع للتقارير", new SchoolActionTask3(activity, argument, 21));
            break;
        case 8:
            if (!activity.checkSchoolAccess(argument) || !activity.checkAccess(argument, null)) return;
            // A missing cached session stops here with a message, before any background task
            // starts.
            CachedBatch cached = activity.getCachedSchool(argument);
            if (cached == null) {
              UiHelper.showMessage(activity, "سجّل دخول المدرسة الأول");
              return;
            }
            // This ReportPagesTask constructor takes the cached school before the argument, unlike the
            // one used by codes 11 and 13.
            activity.startBackgroundTask("المنقولون Excel", new ReportPagesTask(activity, cached, argument, 1), new SchoolTaskCallback(activity, argument, 15));
            break;
        case 9:
            activity.showPdfReports(argument);
            break;
        case 10:
            activity.showSuccessScreen(argument);
            break;
        case 11:
            // checkAccess runs both before and after the school check; the same cached school is
            // handed to ReportPagesTask modes 2 and 3 (4 and 5 for code 13).
            if (!activity.checkAccess(argument, null) || !activity.checkSchoolAccess(argument) || !activity.checkAccess(argument, null)) return;
            CachedBatch cachedSchool = activity.getCachedSchool(argument);
            activity.startBackgroundTask("صفوف تقارير مراجعة الطلبة", new ReportPagesTask(activity, argument, cachedSchool, 2), new ReportPagesTask(activity, argument, cachedSchool, 3));
            break;
        case 12:
            activity.showReports(argument);
            break;
        case 13:
            if (!activity.checkAccess(argument, null) || !activity.checkSchoolAccess(argument) || !activity.checkAccess(argument, null)) return;
            CachedBatch classesSchool = activity.getCachedSchool(argument);
            activity.startBackgroundTask("صفوف كشوف الفصول", new ReportPagesTask(activity, argument, classesSchool, 4), new ReportPagesTask(activity, argument, classesSchool, 5));
            break;
        case 14:
            activity.showReports(argument);
            break;
        case 15:
            // The start time is stamped before the options page is shown.
            activity.startTimeMs = System.currentTimeMillis();
            activity.showOptions(argument, MainActivity.OPTIONS_STR);
            break;
        case 16:
            if (activity.checkSchoolAccess(argument)) {
              activity.runSafely(new SchoolTaskCallback(activity, argument, 7));
            }
            break;
        case 17:
            activity.showOfflineReports(argument);
            break;
        case 18:
            activity.syncSchool(argument);
            break;
        case 19:
            if (activity.checkAccess(argument, null)) {
              activity.loadExemptionReport(argument);
            }
            break;
        case 20:
            if (activity.checkAccess(argument, null)) {
              activity.loadExemptionReport(argument);
            }
            break;
        case 21:
            activity.showReports(argument);
            break;
        case 22:
            activity.chooseLanguage(argument, "lang1");
            break;
        case 23:
            activity.chooseLanguage(argument, "lang2");
            break;
        case 24:
            java.util.ArrayList<StudentRecord> students = new java.util.ArrayList<StudentRecord>();
            // Keeps records with an empty classNo (the block reason) and non-null details; the unchecked cast
            // requires categoryList to hold only StudentRecord, and a null classNo throws.
            for (StudentRecord record : activity.categoryList) {
              if (record.classNo.isEmpty() && record.details != null) students.add(record);
            }
            activity.savePageState(argument, students);
            break;
        case 25:
            // pendingAction2 is read but not cleared here, so it runs again on every later code 25
            // until it is reset.
            java.lang.Runnable pendingAction = activity.pendingAction2;
            if (pendingAction != null) {
              pendingAction.run();
            } else {
              activity.saveAndLoadAll(argument);
            }
            break;
        case 26:
            activity.copyResult(argument);
            break;
        case 27:
            // Nothing is sent here: the negative button only dismisses, and only the positive
            // button continues through DialogClickListener code 8.
            new android.app.AlertDialog.Builder(activity).setTitle("مشاركة بيانات تلميذ؟").setMessage("النتيجة فيها بيانات شخصية. بعد فتح واتساب اختار المستلم المصرح له بنفسك وراجع النص قبل الإرسال. التطبيق مش هيبعت تلقائيًا.").setNegativeButton("إلغاء", null).setPositiveButton("فتح واتساب", new DialogClickListener(activity, argument, 8)).show();
            break;
        case 28:
            activity.showSuccessScreen(argument);
            break;
        default:
            activity.startStudentSearch(argument);
            break;
    }
  }

  public SchoolActionTask3(MainActivity activity, java.lang.String argument, int action) {
    this.action = action;
    this.activity = activity;
    this.argument = argument;
  }
}
