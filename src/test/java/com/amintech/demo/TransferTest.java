package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SchoolServer;

// The transfer form from the student-affairs page, its lists and checks, the
// registration and its number, and the relative record.
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pickItem(String label) throws Exception {
        AlertDialog list = dialog();
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (String.valueOf(list.getListView().getItemAtPosition(i)).startsWith(label)) {
                pickRow(list.getWindow().getDecorView(), i);
                return;
            }
        }
        throw new AssertionError(label);
    }

    static void type(MainActivity activity, String key, String text) {
        ((EditText) activity.contentLayout.findViewWithTag("transfer/" + key)).setText(text);
    }

    static EditText first(View view, Class<EditText> type) {
        if (type.isInstance(view)) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    // Signed in and synced, the student-affairs page's transfer button (no dialog), and the student
    // picked by a misspelt name ("محمد" for "محمود").
    static MainActivity formFor(SchoolServer server, String typed) throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        activity.syncSchool(SyncTest.SCHOOL);
        SyncTest.waitFor(() -> activity.activeSchools.isEmpty());
        HomeTest.tap(activity, "تسجيل طلب نقل");
        HomeTest.tap(activity, "اختار التلميذ بالاسم");
        AlertDialog search = dialog();
        first(search.getWindow().getDecorView(), EditText.class).setText(typed);
        idle();
        pickRow(search.getWindow().getDecorView(), 0);
        SyncTest.waitFor(() -> HomeTest.shows(activity, "المديرية: اختار"));
        return activity;
    }

    // Taps the row at position of the pick list in view.
    static void pickRow(View view, int position) {
        idle();
        findList(view).getChildAt(position).performClick();
        idle();
    }

    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // Directorate, administration (its one dependency is taken by itself) and a boys' school of the
    // stage, each list read from the stand-in after the choice before it.
    static void chooseTarget(MainActivity activity) throws Exception {
        HomeTest.tap(activity, "المديرية: اختار");
        pickItem("مديرية القاهرة");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "الإدارة: اختار"));
        HomeTest.tap(activity, "الإدارة: اختار");
        pickItem("إدارة شرق مدينة نصر");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "المدرسة: اختار"));
        assertTrue(HomeTest.shows(activity, "التبعية: مدينة نصر • حكومي"));
        HomeTest.tap(activity, "المدرسة: اختار");
        assertEquals(1, dialog().getListView().getCount());
        pickItem("مدرسة الحرية الابتدائية بنين");
    }

    static void fillGuardian(MainActivity activity) {
        type(activity, "guardianName", "محمود إبراهيم عزيز");
        type(activity, "guardianId", "28001010112345");
        type(activity, "guardianAddress", "مدينة نصر");
        type(activity, "guardianMobile", "01053900633");
        type(activity, "transferReason", "تغيير محل السكن");
    }

    // The request is registered and its number shown.
    @Test
    public void registersTransferAndShowsNumber() throws Exception {
        MainActivity activity = formFor(server, "احمد محمد خالد");
        assertTrue(HomeTest.shows(activity, "أحمد محمود خالد عزيز • 1001001"));
        chooseTarget(activity);
        fillGuardian(activity);
        HomeTest.tap(activity, "تسجيل الطلب");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SyncTest.waitFor(() -> !activity.busy);
        assertTrue(HomeTest.shows(activity, "تم تسجيل الطلب رقم 700001"));
    }

    // ActionRunnable 20's checks, first failure first: a short birth date, a missing directorate
    // or dependency, a guardian ID that is not 14 digits; then the body size limit.
    @Test
    public void formChecksRefuseBeforeSending() throws Exception {
        MainActivity activity = formFor(server, "مصطفى");
        fillGuardian(activity);
        type(activity, "birthDate", "2019-09-10");
        HomeTest.tap(activity, "تسجيل الطلب");
        assertEquals("بيانات التلميذ ناقصة", ShadowToast.getTextOfLatestToast());
        type(activity, "birthDate", "2019-09-10T00:00:00");
        HomeTest.tap(activity, "تسجيل الطلب");
        assertEquals("اختار المديرية", ShadowToast.getTextOfLatestToast());
        // An administration with two dependencies asks for one; no boys' school there, so the
        // schools of the student's own school type (mixed) are offered.
        HomeTest.tap(activity, "المديرية: اختار");
        pickItem("مديرية القاهرة");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "الإدارة: اختار"));
        HomeTest.tap(activity, "الإدارة: اختار");
        pickItem("إدارة مصر الجديدة");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "التبعية: اختار"));
        HomeTest.tap(activity, "تسجيل الطلب");
        assertEquals("اختار التبعية", ShadowToast.getTextOfLatestToast());
        HomeTest.tap(activity, "التبعية: اختار");
        pickRow(dialog().getWindow().getDecorView(), 1);
        SyncTest.waitFor(() -> HomeTest.shows(activity, "المدرسة: اختار"));
        assertTrue(HomeTest.shows(activity, "التبعية: مصر الجديدة • حكومي"));
        HomeTest.tap(activity, "المدرسة: اختار");
        assertEquals(2, dialog().getListView().getCount());
        pickItem("مدرسة الميرغني الابتدائية");
        type(activity, "guardianId", "2800101011234");
        HomeTest.tap(activity, "تسجيل الطلب");
        assertEquals("الرقم القومي لولي الأمر ١٤ رقم", ShadowToast.getTextOfLatestToast());
        assertTrue(HomeTest.shows(activity, "تسجيل الطلب"));
        // A body over 6000 characters is not sent; the outcome is reported unconfirmed.
        type(activity, "guardianId", "28001010112345");
        type(activity, "guardianAddress", new String(new char[4000]).replace('\0', 'x'));
        type(activity, "transferReason", new String(new char[2000]).replace('\0', 'x'));
        HomeTest.tap(activity, "تسجيل الطلب");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SyncTest.waitFor(() -> !activity.busy);
        assertTrue(HomeTest.shows(activity, "النتيجة غير مؤكدة: طلب النقل غير صالح. اتأكد من «النقل» قبل أي إعادة إرسال."));
    }

    // The guardian typed on the form becomes the student's relative record; its number is
    // shown and the next read of the student counts it. A short national ID is refused by the site.
    @Test
    public void createsRelativeRecord() throws Exception {
        MainActivity activity = formFor(server, "يوسف خالد");
        fillGuardian(activity);
        HomeTest.tap(activity, "إنشاء سجل ولي الأمر");
        pickItem("الأب");
        SyncTest.waitFor(() -> !activity.busy);
        assertTrue(AppLauncher.find(AppLauncher.screen(activity), "اتسجل برقم 700001") != null);
        dialog().dismiss();
        type(activity, "guardianId", "123");
        HomeTest.tap(activity, "إنشاء سجل ولي الأمر");
        pickItem("الأم");
        SyncTest.waitFor(() -> !activity.busy);
        assertTrue(AppLauncher.find(AppLauncher.screen(activity), "ما اتسجلش: الوزارة ردت بخطأ 400") != null);
        dialog().dismiss();
        HomeTest.tap(activity, "اختار تلميذ تاني");
        first(dialog().getWindow().getDecorView(), EditText.class).setText("يوسف خالد");
        idle();
        pickRow(dialog().getWindow().getDecorView(), 0);
        SyncTest.waitFor(() -> HomeTest.shows(activity, "المديرية: اختار"));
        assertTrue(AppLauncher.find(AppLauncher.screen(activity), "الرقم القومي: 31902090131915\nالفصل: 1\nسجلات أولياء الأمور: 1") != null);
    }
}
