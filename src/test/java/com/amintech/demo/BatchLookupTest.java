package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.school.SpreadsheetWriter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SchoolServer;

// The batch national-ID lookup, typed or read from a spreadsheet, its results page, the
// continue after a stop and the xlsx report, against the school stand-in.
@RunWith(RobolectricTestRunner.class)
public class BatchLookupTest {
    static final String AHMED = "31904100120578", SALMA = "31909100191924", OTHER_SCHOOL = "31301122181415", UNKNOWN = "29901010000000";
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void searchTyped(MainActivity activity, String text) throws Exception {
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (shown != null) shown.dismiss();
        StudentLookupTest.field(activity.contentLayout).setText(text);
        HomeTest.tap(activity, "ابحث");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "نتيجة البحث المجمع") || !StudentLookupTest.latestDialog().isEmpty());
    }

    // Five IDs typed (one in Arabic-Indic digits, one repeated, one unknown): the repeat is dropped,
    // the unknown one stops the batch and the one after it is not tried; the xlsx report holds
    // those rows.
    @Test
    public void batchStopsAtTheUnknownAndExportsItsRows() throws Exception {
        MainActivity activity = StudentLookupTest.studentsMenu(server);
        HomeTest.tap(activity, "البحث المجمع بالأرقام القومية");
        searchTyped(activity, AHMED + "\n٣١٩٠٩١٠٠١٩١٩٢٤\n" + UNKNOWN + "\n" + AHMED + "\n" + OTHER_SCHOOL);
        assertTrue(HomeTest.shows(activity, "تأكد 2 من 4 رقمًا"));
        assertTrue(HomeTest.shows(activity, "الدفعة توقفت: مفيش تلميذ بالرقم القومي ده في بيانات الوزارة"));
        assertTrue(HomeTest.shows(activity, "أحمد محمود خالد عزيز"));
        HomeTest.tap(activity, "نسخ");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("الاسم: أحمد محمود خالد عزيز\nكود التلميذ: 1001001"));

        HomeTest.tap(activity, "تصدير نتائج الدفعة Excel");
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<List<String>> rows = SpreadsheetWriter.readRows(activity.exportBytes);
        assertEquals(Arrays.asList("أرقام في الدفعة", "4", "نتائج متحققة", "2", "لم تتم المحاولة", "1", "الحالة", "الدفعة توقفت قبل الآخر"), rows.get(1));
        assertEquals(Arrays.asList(AHMED, "نتيجة متحققة", "أحمد محمود خالد عزيز", "1001001", "الصف الأول الابتدائي / 1", "1", "مدرسة النصر الابتدائية", "استعلام قراءة فقط"), rows.get(3));
        assertEquals(SALMA, rows.get(4).get(0));
        assertEquals(Arrays.asList(UNKNOWN, "توقفنا عند الرقم ده: مفيش تلميذ بالرقم القومي ده في بيانات الوزارة", "", "", "", "", "", "النتيجة غير المتحققة ليست إثباتًا لعدم وجود التلميذ"), rows.get(5));
        assertEquals(Arrays.asList(OTHER_SCHOOL, "لم تتم المحاولة"), rows.get(6).subList(0, 2));
        assertEquals(8, rows.size());
    }

    // The typed list's rules (an empty list, a number that is not 14 digits), and the continue
    // after a stop, which looks up only the numbers left without a result.
    @Test
    public void typedListRulesAndContinueAfterAStop() throws Exception {
        MainActivity activity = StudentLookupTest.studentsMenu(server);
        HomeTest.tap(activity, "البحث المجمع بالأرقام القومية");
        searchTyped(activity, " \n ");
        assertEquals("اكتب رقمًا واحدًا في كل سطر", StudentLookupTest.latestDialog());
        searchTyped(activity, AHMED + ", 12345");
        assertEquals("الرقم القومي لازم يكون ١٤ رقم من غير مسافات داخلية", StudentLookupTest.latestDialog());
        assertFalse(HomeTest.shows(activity, "جاري التنفيذ…") || HomeTest.shows(activity, "إيقاف"));

        activity.showGroupSearch("10101");
        searchTyped(activity, UNKNOWN + "\n" + SALMA);
        assertTrue(HomeTest.shows(activity, "تأكد 0 من 2 رقمًا"));
        HomeTest.tap(activity, "كمّل الباقي (2 رقم)");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "نتيجة البحث المجمع"));
        assertTrue(HomeTest.shows(activity, "تأكد 0 من 2 رقمًا"));
    }

    // The spreadsheet path (the page's import button, the file picker, SchoolTaskCallback 11): the
    // national-ID column is found by its header, a repeated row is dropped, and the batch runs on
    // what is left.
    @Test
    public void idsReadFromASpreadsheetGoToTheBatch() throws Exception {
        MainActivity activity = StudentLookupTest.studentsMenu(server);
        HomeTest.tap(activity, "البحث المجمع بالأرقام القومية");
        byte[] xlsx = SpreadsheetWriter.writeRows(Arrays.asList(Arrays.asList("م", "الاسم", "الرقم القومي"),
                Arrays.asList("1", "أحمد", AHMED), Arrays.asList("2", "سلمى", SALMA), Arrays.asList("3", "أحمد", AHMED)));
        HomeTest.tap(activity, "استيراد الأرقام من Excel");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://test/ids-" + System.nanoTime() + ".xlsx");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(xlsx));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        SyncTest.waitFor(() -> HomeTest.shows(activity, "نتيجة البحث المجمع"));
        assertTrue(HomeTest.shows(activity, "تأكد 2 من 2 رقمًا"));
        assertTrue(HomeTest.shows(activity, "سلمى إبراهيم وليد البنا"));
    }
}
