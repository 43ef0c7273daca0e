/*
 * Runnable posted to MainActivity in which kind picks one of three steps: show a school's grade
 * summary, record a pending request in the school's cache, or show a failure screen. The first and
 * last steps compare the stored number with batchSize and skip a finishing activity, so results
 * from an older batch are dropped. The pending step instead uses that number as the category id.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.io.Serializable;

import org.json.JSONObject;

public final class MainTask implements Runnable {
   public final int kind;
   public final MainActivity activity;
   public final int requestId;
   public final Serializable payload;

   @Override
   public void run() {
      switch (this.kind) {
         case 0:
            {
               String expectedSchool = (String) this.payload;
               if (!activity.isFinishing() && requestId == activity.batchSize) {
                  // The school must still be the selected one, so a summary started for one school
                  // is not shown after the user switches to another.
                  if (activity.selectedSchool.equals(expectedSchool)) {
                     activity.saveFormToState();
                     activity.showGradeSummary(expectedSchool);
                  }
               }
               break;
            }
         case 1:
            {
               int categoryId = this.requestId;
               String category = (String) this.payload;
               MainActivity activity = this.activity;
               // Nothing is recorded while pendingBlocked is set or before configData exists.
               if (!activity.pendingBlocked && activity.configData != null) {
                  String schoolCode = activity.selectedSchool;
                  String entryKey = LicenseUtils.entryKey(activity.configData);
                  int pendingCount;
                  try {
                     // Loads the stored cache, or creates one when none exists, then appends an
                     // entry stamped with the current time and saves it before counting pending
                     // entries. If any of this throws, an error dialog is shown and no page is
                     // built.
                     JSONObject cacheJson = LicenseUtils.loadSchoolCache(activity, schoolCode);
                     if (cacheJson == null) {
                        cacheJson = LicenseUtils.createSchoolCache(schoolCode);
                     }

                     long currentTime = System.currentTimeMillis();
                     JSONObject pendingEntry = LicenseUtils.addPendingEntry(cacheJson, entryKey, categoryId, category, currentTime);
                     LicenseUtils.saveSchoolCache(activity, schoolCode, pendingEntry);
                     pendingCount = LicenseUtils.getPendingArray(pendingEntry).length();
                  } catch (Exception e) {
                     activity.showErrorDialog(e);
                     return;
                  }

                  activity.showPage("اتسجل كطلب معلّق");

                  // The summary line is optional; if building it fails, the page is shown without
                  // it.
                  try {
                     String infoText = LicenseUtils.buildSummary(activity.cacheData, activity.configData);
                     activity.addInfoMessage(infoText);
                  } catch (Exception ignored) {
                  }

                  activity.addInfoMessage("الفئة: " + category + " (" + categoryId + ")");
                  String labelText = "الطلبات المعلقة (" + pendingCount + ")";
                  activity.addButton2(labelText, new TaskRunnable(activity, 24));
                  String backLabel = "رجوع";
                  activity.addButton2(backLabel, new TaskRunnable(activity, 25));
               }
               break;
            }
         default:
            {
               int expectedBatch = this.requestId;
               Exception error = (Exception) this.payload;
               if (!activity.isFinishing() && expectedBatch == activity.batchSize) {
                  String errorText = "الطلب مقدرش يكمل. مش هنعرض بيانات غلط أو نعيد إرسال تلقائي.";
                  // The failure screen offers only a back button and the error dialog; nothing is
                  // retried.
                  activity.addTextView(errorText, 14, activity.textColor, false);
                  String backButtonLabel = "رجوع للمدارس";
                  activity.addButton2(backButtonLabel, new TaskRunnable(activity, 17));
                  activity.showErrorDialog(error);
               }
            }
      }

   }

   public MainTask(MainActivity activity, int requestId, Serializable payload, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.requestId = requestId;
      this.payload = payload;
   }
}
