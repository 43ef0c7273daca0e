/*
 * Runs one of many screen actions for a school code or text value, and the integer action picks
 * the branch in run(). Most branches hand off to a MainActivity method, while a few build UI or
 * validate data inline. Several branches first call checkSchoolAccess(value) and end silently when
 * it returns false. Branches with later steps pass the same activity and value on to other
 * runnables or listeners, sometimes to a new ActionRunnable, so actions chain through this class.
 * Any action number without its own case, such as 29, reaches the default branch, which builds the
 * Excel record-order cards.
 */
package app.school;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {

    public final int action;

    public final MainActivity activity;

    public final String value;

    public ActionRunnable (MainActivity activity, String value, int action) {

        this.action = action;

        this.activity = activity;

        this.value = value;


    }

    @Override
    public final void run () {


        // Each case returns right after its work, so no branch falls through into the next one.
        switch (action) {

            case 0:

                activity.showMessage(value);

                return;

            case 1:

                activity.selectSchool(value);

                return;

            case 2:

                activity.getClass();

                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(activity, value, Toast.LENGTH_LONG).show();

                return;

            case 3:

                // A failing config load is swallowed so the saved-offer comparison below still
                // runs with whatever AppConfig already holds.
                try {

                    AppConfig.loadConfig(activity);

                } catch (Exception ignored) {

                }

                final String feedUrl = AppConfig.feedUrl;

                // Both reads use the private "offer-feed" preferences and fall back to an empty
                // string when the key is absent.
                final String savedText = activity.getSharedPreferences("offer-feed", Context.MODE_PRIVATE).getString("text", "");

                final String savedId = activity.getSharedPreferences("offer-feed", Context.MODE_PRIVATE).getString("id", "");

                // True whenever the stored text differs from value; for example, stored text ""
                // with value "x" gives true.
                final boolean changed = !savedText.equals(value);

                // OfferUpdater receives the saved text and id plus the flag, not value itself, and
                // is posted through runOnUiThread.
                activity.runOnUiThread(new OfferUpdater(activity, savedText, savedId, changed));

                return;

            case 4:

                // Access is checked before any loading; when it fails nothing is shown and the
                // action simply ends.
                if (activity.checkSchoolAccess(value)) {

                    try {

                        JSONObject schoolJson = activity.loadSchoolData(value);

                        String schoolDisplayName = activity.getSchoolDisplayName(value);

                        // The loaded school is published through JsonUtils static fields, so later
                        // readers see the last school loaded here; a null name or code becomes an
                        // empty string.
                        JsonUtils.schoolJson = schoolJson;

                        JsonUtils.schoolName = schoolDisplayName == null ? "" : schoolDisplayName;

                        JsonUtils.schoolCode = value == null ? "" : value;

                        // Cleared before the metadata lookup so an earlier school's administration
                        // never survives when this school has no schoolMetadata or reading it
                        // throws.
                        JsonUtils.administration = "";

                        try {

                            JSONObject metadata = schoolJson.optJSONObject("schoolMetadata");

                            if (metadata != null) {

                                JsonUtils.administration = metadata.optString("administration", "");

                            }

                        } catch (Throwable ignored) {

                        }

                        // Posted only after every JsonUtils field is set; if loadSchoolData or
                        // getSchoolDisplayName throws, the error dialog is shown instead and this
                        // step never runs.
                        activity.runOnUiThread(new TaskRunnable(activity, 6));

                    } catch (Exception e) {

                        activity.showErrorDialog(e);

                    }

                }

                return;

            case 5:

                if (activity.checkSchoolAccess(value)) {

                    activity.getSchoolDisplayName(value);

                    activity.showPage("تقارير وإحصاءات");

                    String subtitle = "سجلات الطلبة";

                    // Action 29 has no case of its own, so tapping this card re-enters run() in
                    // the default branch and opens the Excel record cards.
                    activity.addCardAction("سجلات Excel", subtitle, new ActionRunnable(activity, value, 29));

                    activity.addCardAction("تقارير", "إحصاءات وتقارير المدرسة", new ActionTask2(activity, value, 0));

                    // Kept on the activity rather than run here.
                    activity.pendingAction = new ActionTask2(activity, value, 1);

                }

                return;

            case 6:

                activity.showStudentCounts(value);

                return;

            case 7:

                if (activity.checkSchoolAccess(value)) {

                    // The work goes through runSafely with SchoolTaskCallback action 2, and only
                    // after access passes; case 10 does the same with action 7.
                    activity.runSafely(new SchoolTaskCallback(activity, value, 2));

                }

                return;

            case 8:

                activity.shareReport(value);

                return;

            case 9:

                activity.showNameCorrections(value);

                return;

            case 10:

                if (activity.checkSchoolAccess(value)) {

                    activity.runSafely(new SchoolTaskCallback(activity, value, 7));

                }

                return;

            case 11:

                if (activity.checkSchoolAccess(value)) {

                    // Starts true and turns false if loadJsonCached returns null or throws, so any
                    // error counts as no cached list.
                    boolean hasCachedList = true;

                    try {

                        if (activity.loadJsonCached(value) == null) {

                            hasCachedList = false;

                        }

                    } catch (Exception ignored) {

                        hasCachedList = false;

                    }

                    if (hasCachedList) {

                        // A cached list without a cached school stops here with an alert, before
                        // any editor state is touched.
                        if (activity.getCachedSchool(value) == null) {

                            UiHelper.showMessage(activity, "سجّل دخول المدرسة الأول");

                            return;

                        }

                        // Editor state is reset in full before showStudentEditor, so values from
                        // an earlier student or school are not carried over.
                        activity.orderedKeys.clear();

                        activity.pendingSchool = "";

                        activity.formValues.clear();

                        activity.activeUser = "";

                        activity.editField = 0;

                        activity.pendingAction2 = new ActionTask2(activity, value, 4);

                        activity.showStudentEditor(value);

                        return;

                    }

                    // No saved student list yet: ask for a sync first
                    activity.getSchoolDisplayName(value);

                    activity.showPage("تعديل بيانات التلميذ");

                    activity.addInfoCard("محتاج مزامنة الأول", "قائمة التلاميذ من النسخة المحفوظة");

                    activity.addButton2("رجوع", new ActionTask2(activity, value, 3));

                }

                return;

            case 12:

                activity.selectSchool(value);

                return;

            case 13:

                activity.promptActivation(value);

                return;

            case 14:

                activity.loadWeekDetails(activity.getCachedSchool(value), value);

                return;

            case 15:

                // The negative button has no listener and only dismisses; only the positive button
                // passes value on to DialogClickListener action 5.
                new AlertDialog.Builder(activity).setTitle("القراءة متوقفة بعد رفض أو تقييد").setMessage("راجع السبب في حساب الوزارة بنفسك. مفيش إعادة تلقائية، والسماح بمحاولة يدوية مش معناه إن التقييد اتشال.").setNegativeButton("تفضل متوقفة", null).setPositiveButton("راجعت السبب، السماح بمحاولة يدوية", new DialogClickListener(activity, value, 5)).show();

                return;

            case 16:

                // Removes every trace of this value in turn: the pending request, the JsonUtils
                // school state, the license prefs entry and the license data, then selectSchool
                // opens it again.
                activity.pendingRequests.remove(value);

                JsonUtils.clearSchoolState(activity, value);

                // commit() writes synchronously, so the entry is gone before clearLicenseFor and
                // selectSchool run.
                LicenseUtils.getPrefs(activity).edit().remove(value).commit();

                LicenseUtils.clearLicenseFor(activity, value);

                activity.selectSchool(value);

                return;

            case 17:

                activity.startLogin(value, false);

                return;

            case 18:

                activity.shareReport(value);

                return;

            case 19:

                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("كود العميل", value));

                // The copied text is value, under a fixed clip label.
                Toast.makeText(activity, "تم نسخ الكود", Toast.LENGTH_SHORT).show();

                return;

            case 20:

                // Copies the form into activity.transferForm first, so the checks below see what is
                // on screen.
                activity.readFormIntoRecord();

                String error = "";

                // While busy the action does nothing at all, not even an alert.
                if (!activity.busy) {

                    TransferRequest request = activity.transferForm;

                    // matches() must fit the whole string, so studentId needs 1 to 18 digits,
                    // birthDate exactly 14, classCode 1 to 3 and studentCode 1 to 12; for example,
                    // "2010" fails the birthDate check.
                    if (!request.studentId.matches("[0-9]{1,18}") || request.studentName.isEmpty() || !request.birthDate.matches("[0-9]{14}") || !request.classCode.matches("[0-9]{1,3}") || !request.studentCode.matches("[0-9]{1,12}")) {

                        // Checks run in a fixed order and only the first failure sets error; later
                        // fields are not examined.
                        error = "بيانات التلميذ ناقصة";

                    } else if (request.directorate.isEmpty()) {

                        error = "اختار المديرية";

                    } else if (request.administration.isEmpty()) {

                        error = "اختار الإدارة";

                    } else if (request.dependency.isEmpty()) {

                        error = "اختار التبعية";

                    } else if (request.school.isEmpty()) {

                        error = "اختار المدرسة";

                    } else if (StudentEditUtils.normalize(request.guardianName).isEmpty()) {

                        // Required text fields are tested after StudentEditUtils.normalize, so what
                        // counts as empty depends on that method.
                        error = "اسم ولي الأمر مطلوب";

                    } else if (!request.guardianId.matches("[0-9]{14}")) {

                        error = "الرقم القومي لولي الأمر ١٤ رقم";

                    } else if (StudentEditUtils.normalize(request.guardianAddress).isEmpty()) {

                        error = "العنوان مطلوب";

                    } else if (!request.guardianMobile.matches("01[0-9]{9}")) {

                        // Exactly 11 characters, "01" followed by nine digits: "01012345678"
                        // passes and "1012345678" fails.
                        error = "المحمول ١١ رقم يبدأ بـ 01";

                    } else if (StudentEditUtils.normalize(request.transferReason).isEmpty()) {

                        error = "سبب النقل مطلوب";

                    } else if (!request.phone.isEmpty() && !request.phone.matches("[0-9]{6,15}")) {

                        // Phone and email are optional: an empty value skips its check, while a
                        // non-empty phone must be 6 to 15 digits.
                        error = "التليفون أرقام فقط";

                    } else if (!request.email.isEmpty() && !request.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {

                        error = "شكل الإيميل غير صحيح";

                    }

                    if (!error.isEmpty()) {

                        UiHelper.showMessage(activity, error);

                    } else {

                        // Reads transferForm again; this is the record that was just validated, and
                        // it goes to the send listener.
                        TransferRequest confirmed = activity.transferForm;

                        // The summary combines the student and guardian from the record with the
                        // school name, administration and activation code held on the activity.
                        final String summary = "تسجيل طلب نقل: " + confirmed.studentName + "\nإلى: " + activity.schoolName + "\nالإدارة: " + activity.administration + " • " + activity.administrationId + "\nولي الأمر: " + confirmed.guardianName;

                        // Sending happens only from the positive button, through
                        // DialogClickListener2 action 2; cancelling just dismisses the dialog.
                        new AlertDialog.Builder(activity).setMessage(summary + "\n\nالإرسال مرة واحدة بدون إعادة تلقائية.").setPositiveButton("إرسال", new DialogClickListener2(activity, value, confirmed, 2)).setNegativeButton("إلغاء", null).show();

                    }

                }

                return;

            case 21:

                activity.promptActivation(value);

                return;

            case 22:

                activity.showReportMenu(value);

                return;

            case 23:

                activity.shareReport(value);

                return;

            case 24:

                activity.showNumberSearch(value);

                return;

            case 25:

                activity.showGroupSearch(value);

                return;

            case 26:

                activity.selectSchool(value);

                return;

            case 27:

                activity.openAbsenceList(value);

                return;

            case 28:

                activity.loadStudentEditor(value);

                return;

            default:

                if (activity.checkSchoolAccess(value)) {

                    activity.getSchoolDisplayName(value);

                    activity.showPage("سجلات Excel");

                    // Each row pairs a record key, which goes into the order key, with the card's
                    // title.
                    String[][] records = {

                            {

                                    "detailed",

                                    "البيانات التفصيلية لجميع الطلبة"

                            },

                            {

                                    "register",

                               "سجل القيد"

                            },

                            {

                                    "31",

                                    "سجل 31، غير الصف الأول في المرحلة"

                            }

                            , {

                                    "41",

                            "سجل 41، الصف الأول في المرحلة"

                    }

                    };

                    for (String[] record : records) {

                        String recordKey = record[0];

                        String recordTitle = record[1];

                        // One order key per school and record; for example, value "123" with
                        // recordKey "41" gives "recordsOrder/123/41".
                        String orderKey = "recordsOrder/" + value + "/" + recordKey;

                        LinearLayout card = new LinearLayout(activity);

                        // Orientation 1 is vertical, so the title, hint and tab row stack
                        // downward.
                        card.setOrientation(LinearLayout.VERTICAL);

                        card.setPadding(activity.dpToPx(12), activity.dpToPx(8), activity.dpToPx(12), activity.dpToPx(10));

                        card.setBackground(activity.createButtonStateDrawable(activity.accentColor, false));

                        card.setElevation((float) activity.dpToPx(3));

                        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        cardParams.setMargins(0, activity.dpToPx(5), 0, activity.dpToPx(5));

                        TextView title = new TextView(activity);

                        title.setText(recordTitle);

                        title.setTextSize(15.0f);

                        title.setTextColor(activity.accentColor);

                        title.setTypeface(activity.loadTypeface(true));

                        card.addView(title);

                        TextView hint = new TextView(activity);

                        hint.setText("ترتيب الأسماء في ملف Excel:");

                        hint.setTextSize(12.0f);

                        hint.setTextColor(activity.textColor);

                        hint.setPadding(0, activity.dpToPx(3), 0, activity.dpToPx(6));

                        card.addView(hint);

                        LinearLayout tabs = new LinearLayout(activity);

                        // Direction 1 is right-to-left, so tab 0 sits at the right edge.
                        tabs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

                        final TextView[] tabViews = new TextView[4];

                        // One refresh task per card, holding the order key, the shared tabViews
                        // array and action 2; every tab listener on the card gets this same task.
                        final BackgroundTask refreshTabs = new BackgroundTask(activity, orderKey, tabViews, 2);

                        for (int i = 0; i < 4; i++) {

                            TextView tab = new TextView(activity);

                            tab.setText(MainActivity.genderAndLocArabicLabels[i]);

                            tab.setGravity(Gravity.CENTER);

                            tab.setTextSize(12.0f);

                            tab.setTextColor(activity.textColor);

                            tab.setTypeface(activity.loadTypeface(true));

                            tab.setMaxLines(2);

                            tab.setPadding(activity.dpToPx(3), activity.dpToPx(11), activity.dpToPx(3), activity.dpToPx(11));

                            // Each listener receives its tab index i together with the order key,
                            // the shared refresh task, value and recordKey.
                            tab.setOnClickListener(new TabClickListener(activity, orderKey, i, refreshTabs, value, recordKey));

                            tabViews[i] = tab;

                            // Zero width with weight 1 splits the row into four equal tabs.
                            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, -2, 1.0f);

                            tabParams.setMargins(activity.dpToPx(3), 0, activity.dpToPx(3), 0);

                            tabs.addView(tab, tabParams);

                        }

                        // Runs once, only after all four slots of tabViews are filled, so it sees
                        // every tab on this card.
                        refreshTabs.run();

                        card.addView(tabs);

                        activity.contentLayout.addView(card, cardParams);

                    }

                    // Added after all four cards, so the back button sits at the bottom of
                    // contentLayout.
                    activity.addButton2("رجوع لشؤون الطلبة", new SchoolActionTask3(activity, value, 1));

                }

        }

    }
}
