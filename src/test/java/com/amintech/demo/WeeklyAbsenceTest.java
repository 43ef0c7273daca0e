package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.school.LicenseUtils;
import app.school.PendingRequest;
import app.school.PrefetchTask;
import app.school.SchoolWeek;
import app.school.SpreadsheetWriter;
import app.school.ValidationResult;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SchoolServer;

// The weekly absences from the home page's "الغياب الأسبوعي", against the school stand-in.
@RunWith(RobolectricTestRunner.class)
public class WeeklyAbsenceTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Signed in, home, the area; waits until every week is read, then shows the week (spinner
    // position) of one class (0 = all classes).
    static MainActivity openWeek(SchoolServer server, int week, int classes) throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "الغياب الأسبوعي");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "عرض الأسبوع") && !activity.runningThreads.contains(SyncTest.SCHOOL));
        assertTrue(HomeTest.shows(activity, "انتهى تحميل الأسابيع؛ أي قراءة ناقصة تظهر داخل أسبوعها"));
        ((Spinner) activity.contentLayout.findViewWithTag("weeks")).setSelection(week);
        ((Spinner) activity.contentLayout.findViewWithTag("classes")).setSelection(classes);
        HomeTest.tap(activity, "عرض الأسبوع");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "رفع الغياب على الموقع"));
        return activity;
    }

    static void type(MainActivity activity, String code, String days) {
        ((EditText) activity.contentLayout.findViewWithTag("days/" + code)).setText(days);
        ((TextView) activity.contentLayout.findViewWithTag("select/" + code)).performClick();
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    // Sets days for three students of class 11/1 in week 1 and uploads them once the dialog is confirmed.
    static MainActivity uploaded(SchoolServer server) throws Exception {
        MainActivity activity = openWeek(server, 0, 1);
        type(activity, "1001001", "2");
        type(activity, "1001003", "0");
        type(activity, "1001005", "3");
        HomeTest.tap(activity, "رفع الغياب على الموقع");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.busy);
        SyncTest.waitFor(() -> !activity.busy);
        return activity;
    }

    // Picks the sheet in the import's file picker; returns once the import's answer is shown.
    static AlertDialog pick(MainActivity activity, byte[] sheet) throws Exception {
        Dialog before = ShadowAlertDialog.getLatestDialog();
        HomeTest.tap(activity, "استيراد من Excel");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://test/absence-" + System.nanoTime() + ".xlsx");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(sheet));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        SyncTest.waitFor(() -> ShadowAlertDialog.getLatestDialog() != before);
        return dialog();
    }

    static Integer days(MainActivity activity, String code) {
        for (PendingRequest entry : activity.currentRoster.items) if (entry.session.code.equals(code)) return entry.attempts;
        throw new AssertionError(code);
    }

    // The week of all classes lists the school's ten students with no days read yet; typed days
    // are kept, a tick is counted, select all selects every student, and the page size splits the list.
    @Test
    public void weekOpensWithPagingSelectAllAndTypedDays() throws Exception {
        MainActivity activity = openWeek(server, 0, 0);
        assertTrue(HomeTest.shows(activity, "غياب الأسبوع 1 • مدرسة النصر الابتدائية"));
        assertEquals(10, activity.currentRoster.items.size());
        assertNull(days(activity, "1001001"));
        ((EditText) activity.contentLayout.findViewWithTag("days/1001002")).setText("1");
        assertEquals("1", activity.absenceDays.get("1001002"));
        ((TextView) activity.contentLayout.findViewWithTag("select/1001003")).performClick();
        assertTrue(HomeTest.shows(activity, "التلاميذ: 10 • محدد: 1"));
        HomeTest.tap(activity, "تحديد الكل");
        assertEquals(10, activity.selectedCodes.size());
        HomeTest.tap(activity, "عدد التلاميذ في الصفحة: 20");
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HomeTest.shows(activity, "الصفحة 1 من 1"));
        assertNotNull(activity.contentLayout.findViewWithTag("days/1001010"));
    }

    // Three students' days go to the site after the confirmation, and the page shows the
    // week as read back.
    @Test
    public void uploadSendsSelectedDaysAndRedraws() throws Exception {
        MainActivity activity = uploaded(server);
        assertEquals(Integer.valueOf(2), days(activity, "1001001"));
        assertEquals(Integer.valueOf(0), days(activity, "1001003"));
        assertEquals(Integer.valueOf(3), days(activity, "1001005"));
        assertTrue(HomeTest.shows(activity, "اترفع غياب 3 تلميذ للأسبوع 1، والموقع مطابق لـ 3 منهم."));
    }

    // The selected students' sheet comes back through the import with a value changed: the
    // review counts what differs from the site, and its confirmation fills the days in and selects
    // their students; nothing is sent.
    @Test
    public void exportedSheetImportsBackChangedValues() throws Exception {
        MainActivity activity = openWeek(server, 0, 1);
        type(activity, "1001001", "2");
        type(activity, "1001003", "1");
        HomeTest.tap(activity, "تصدير المحددين Excel");
        assertEquals("غياب أسبوع 1 - مدرسة النصر الابتدائية - 10101.xlsx", activity.exportFileName);
        List<List<String>> rows = new ArrayList<>(SpreadsheetWriter.readRows(activity.exportBytes));
        assertEquals(4, rows.size());
        assertEquals(Arrays.asList("1", "1001001", "أحمد محمود خالد عزيز", "2"), rows.get(2));
        rows.set(3, Arrays.asList("2", "1001003", "يوسف خالد عادل عبد الله", "4"));
        activity.absenceDays.clear();
        activity.selectedCodes.clear();
        AlertDialog review = pick(activity, SpreadsheetWriter.writeRows(rows));
        assertEquals("مراجعة 2 تغيير من Excel", shadowOf(review).getTitle().toString());
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", ((EditText) activity.contentLayout.findViewWithTag("days/1001003")).getText().toString());
        assertEquals(new java.util.HashSet<>(Arrays.asList("1001001", "1001003")), activity.selectedCodes);
        assertNull(days(activity, "1001003"));
    }

    // The import takes only a sheet whose first row names this school, classes, week and mode, and
    // whose second row holds the four columns.
    @Test
    public void importRefusesOtherHeaderRows() throws Exception {
        MainActivity activity = openWeek(server, 0, 1);
        LinkedHashMap classes = new LinkedHashMap(activity.displayedEntries);
        List<String> columns = Arrays.asList("مسلسل", "كود التلميذ", "اسم التلميذ", "عدد أيام الغياب");
        List<String> row = Arrays.asList("1", "1001001", "أحمد محمود خالد عزيز", "1");
        AlertDialog refused = pick(activity, SpreadsheetWriter.writeRows(Arrays.asList(LicenseUtils.headerRow(SyncTest.SCHOOL, classes, 2, false), columns, row)));
        assertEquals("ملف الغياب ليس لنفس المدرسة والصفوف والأسبوع ووضع البيانات", message(refused));
        refused = pick(activity, SpreadsheetWriter.writeRows(Arrays.asList(LicenseUtils.headerRow(SyncTest.SCHOOL, classes, 1, false), Arrays.asList("مسلسل", "كود", "اسم التلميذ", "عدد أيام الغياب"), row)));
        assertEquals("أعمدة ملف الغياب لا تطابق النموذج", message(refused));
        assertTrue(activity.absenceDays.isEmpty());
    }

    // The upload check reads the class back; the site matches and the mark is cleared.
    @Test
    public void uploadCheckFindsWhatWasSent() throws Exception {
        MainActivity activity = uploaded(server);
        HomeTest.tap(activity, "مراجعة الرفع • الأسبوع 1 • صف 11 فصل 1");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncTest.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && "نتيجة المراجعة".equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString()));
        assertTrue(message(dialog()).startsWith("الموقع مطابق: الغياب مسجل لـ 3 تلميذ (الأسبوع 1)"));
        assertEquals(0, activity.uploadMarks(SyncTest.SCHOOL).length());
    }

    // The absence list names the students with days in each week read.
    @Test
    public void absenceListNamesAbsentStudents() throws Exception {
        MainActivity activity = uploaded(server);
        HomeTest.tap(activity, "أسبوع أو فصل تاني");
        HomeTest.tap(activity, "قائمة الغياب");
        SyncTest.waitFor(() -> !activity.runningThreads.contains(SyncTest.SCHOOL));
        HomeTest.tap(activity, "تحديث القائمة");
        assertTrue(HomeTest.shows(activity, "قائمة الغياب • مدرسة النصر الابتدائية"));
        assertTrue(HomeTest.shows(activity, "غايبين: 2 • من غير غياب مسجل: 7\nأحمد محمود خالد عزيز • الصف الأول الابتدائي فصل 1: 2 يوم\nمصطفى عادل عادل رزق • الصف الأول الابتدائي فصل 1: 3 يوم"));
    }

    // A value over the week's maximum (week 3 has four days) is refused with the app's message and
    // nothing is sent; a selection that is not of the roster shown, or a roster that changed, stops
    // the upload too.
    @Test
    public void overMaximumAndChangedRosterAreRefused() throws Exception {
        MainActivity activity = openWeek(server, 2, 1);
        type(activity, "1001001", "5");
        HomeTest.tap(activity, "رفع الغياب على الموقع");
        assertEquals("عدد أيام الغياب لازم يكون رقم من 0 لـ 4: 5", message(dialog()));
        assertFalse(activity.busy);
        activity.selectedCodes.add("1001002");
        HomeTest.tap(activity, "رفع الغياب على الموقع");
        assertEquals("التحديد لا يطابق القائمة الحالية", message(dialog()));
        activity.selectedCodes.remove("1001002");
        activity.currentRoster = new ValidationResult();
        HomeTest.tap(activity, "رفع الغياب على الموقع");
        assertEquals("شاشة الغياب اتغيرت. راجع المدرسة والأسبوع من جديد", message(dialog()));
    }

    // A week read for an earlier request (a later load started since) is dropped.
    @Test
    public void staleBatchIsDropped() throws Exception {
        MainActivity activity = openWeek(server, 0, 0);
        ValidationResult stale = new ValidationResult();
        new PrefetchTask(activity, SyncTest.SCHOOL, activity.getCachedSchool(SyncTest.SCHOOL), activity.batchSize - 1, new SchoolWeek(2, "", "", ""), stale, 1, 3).run();
        assertTrue(activity.fieldsByKey.get(SyncTest.SCHOOL).get(2) != stale);
        new PrefetchTask(activity, SyncTest.SCHOOL, activity.getCachedSchool(SyncTest.SCHOOL), activity.batchSize, new SchoolWeek(2, "", "", ""), stale, 1, 3).run();
        assertTrue(activity.fieldsByKey.get(SyncTest.SCHOOL).get(2) == stale);
    }
}
