package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SchoolServer;

// One student by code or national ID, online or from the synced copy, and a student's unified
// e-mail, from the students' menu against the school stand-in.
@RunWith(RobolectricTestRunner.class)
public class StudentLookupTest {
    static final String SCHOOL = "10101";
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // The students' menu of the school, signed in (a non-trial licence put in place by the test).
    static MainActivity studentsMenu(SchoolServer server) throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "شؤون الطلبة");
        return activity;
    }

    static String screen(MainActivity activity) {
        List<String> lines = new ArrayList<>();
        AppLauncher.texts(activity.getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static String latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : ExportSaveShareTest.errorShown();
    }

    // Types the query on the page's field, taps the button and waits for the result page or an error.
    static String ask(MainActivity activity, String query, String button) throws Exception {
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (shown != null) shown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        field(activity.contentLayout).setText(query);
        HomeTest.tap(activity, button);
        SyncTest.waitFor(() -> HomeTest.shows(activity, "نتيجة البحث") || !latestDialog().isEmpty());
        return latestDialog().isEmpty() ? screen(activity) : latestDialog();
    }

    // By code and by a national ID in Arabic-Indic digits online (the school's metadata fills
    // the governorate the record lacks; another school's student keeps that school's), then from
    // the synced copy once the session is gone.
    @Test
    public void findsOneStudentOnlineAndFromTheSyncedCopy() throws Exception {
        MainActivity activity = studentsMenu(server);
        HomeTest.tap(activity, "الاستعلام الفردي");
        String byCode = ask(activity, "1001001", "ابحث");
        assertTrue(byCode, byCode.contains("الاسم: أحمد محمود خالد عزيز\nكود التلميذ: 1001001\nالرقم القومي: 31904100120578"));
        assertTrue(byCode, byCode.contains("المديرية: القاهرة\nالإدارة: إدارة شرق مدينة نصر"));
        HomeTest.tap(activity, "بحث جديد");
        EditText typed = field(activity.contentLayout);
        String byId = ask(activity, "٣١٩٠٩١٠٠١٩١٩٢٤", "ابحث");
        assertEquals("31909100191924", typed.getText().toString());
        assertTrue(byId, byId.contains("الاسم: سلمى إبراهيم وليد البنا\nكود التلميذ: 1001002"));
        assertTrue(byId, byId.contains("المدرسة: مدرسة النصر الابتدائية"));
        // A student of another school (20202, Giza): that school's directorate, not the searching one's.
        HomeTest.tap(activity, "بحث جديد");
        String otherSchool = ask(activity, "31301122181415", "ابحث");
        assertTrue(otherSchool, otherSchool.contains("المديرية: الجيزة\nالإدارة: إدارة الدقي"));

        HomeTest.tap(activity, "رجوع لشؤون الطلاب");
        HomeTest.tap(activity, "مزامنة بيانات الطلبة");
        SyncTest.waitFor(() -> activity.activeSchools.isEmpty());
        activity.getSharedPreferences("school-sessions-v1", 0).edit().clear().commit();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        offline.licenseJson = activity.licenseJson;
        offline.selectedSchool = SCHOOL;
        offline.showMainPage();
        HomeTest.tap(offline, "شؤون الطلبة");
        HomeTest.tap(offline, "الاستعلام الفردي");
        String copy = ask(offline, "٣١٩٠٤١٠٠١٢٠٥٧٨", "ابحث");
        assertTrue(copy, copy.contains("الاسم: أحمد محمود خالد عزيز\nكود التلميذ: 1001001"));
        assertTrue(copy, copy.contains("آخر مزامنة محلية للمدرسة 10101"));
    }

    // An empty search field is refused with the app's message, online and from the synced copy
    // (no student is taken for an empty query); a trial licence's search stays behind its check.
    @Test
    public void emptySearchAndTrialAreRefused() throws Exception {
        MainActivity activity = studentsMenu(server);
        HomeTest.tap(activity, "الاستعلام الفردي");
        // A trial licence goes through the maker's check (/v1/use), which never grants here.
        activity.licenseJson.put("plan", "trial");
        field(activity.contentLayout).setText("1001001");
        HomeTest.tap(activity, "ابحث");
        assertEquals("نسخة تجريبية — أكّد الاشتراك مع المطور", ShadowToast.getTextOfLatestToast());
        activity.licenseJson.remove("plan");
        assertEquals("اكتب كود التلميذ أرقام فقط", ask(activity, "  ", "ابحث"));
        JSONObject copy = new JSONObject().put("syncedAt", 1L).put("students", new JSONArray().put(new JSONObject().put("code", "1001001")));
        activity.cachedSyncs.put(SCHOOL, copy);
        activity.getSharedPreferences("school-sessions-v1", 0).edit().clear().commit();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        offline.licenseJson = activity.licenseJson;
        offline.cachedSyncs.put(SCHOOL, copy);
        offline.startStudentSearch(SCHOOL);
        String refused = ask(offline, "", "ابحث");
        assertTrue(refused, refused.startsWith("مفيش جلسة سارية ولا مطابقة مؤكدة في نسخة المدرسة"));
    }

    // The unified e-mail of a student by code, read through the school's session.
    @Test
    public void readsTheStudentsUnifiedEmail() throws Exception {
        MainActivity activity = studentsMenu(server);
        HomeTest.tap(activity, "البريد الموحد بكود الطالب");
        String shown = ask(activity, "1001001", "اقرأ الإيميل الموحد");
        assertTrue(shown, shown.contains("الإيميل الموحد للطالب\nكود الطالب: 1001001\n1001001.ahmed@stud.moe.edu.eg\nقراءة فقط من الوزارة"));
    }

    // The e-mail picker shows exactly one address: two different ones or none are refused, and so
    // is a code that is not digits.
    @Test
    public void emailNeedsExactlyOneAddress() throws Exception {
        MainActivity activity = studentsMenu(server);
        HomeTest.tap(activity, "البريد الموحد بكود الطالب");
        assertEquals("الرد فيه أكثر من إيميل مختلف. مش هنعرض نتيجة ملتبسة", ask(activity, "1001002", "اقرأ الإيميل الموحد"));
        String none = ask(activity, "1001003", "اقرأ الإيميل الموحد");
        assertTrue(none, none.startsWith("الرد مفيهوش إيميل موحد"));
        assertEquals("اكتب كود الطالب أرقام فقط", ask(activity, "", "اقرأ الإيميل الموحد"));
    }
}
