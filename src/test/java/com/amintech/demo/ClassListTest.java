package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ClassListTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Signed in and synced through the students' page, then back home.
    static MainActivity synced(SchoolServer server) throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "شؤون الطلبة");
        HomeTest.tap(activity, "مزامنة بيانات الطلبة");
        SyncTest.waitFor(() -> activity.activeSchools.isEmpty());
        HomeTest.tap(activity, "رجوع للرئيسية");
        return activity;
    }

    // Home -> the reports button -> the reports of the synced copy.
    static void openOfflineReports(MainActivity activity) {
        HomeTest.tap(activity, "التقارير PDF");
        HomeTest.tap(activity, "تقارير وإحصاءات");
        HomeTest.tap(activity, "تقارير من النسخة المحلية");
    }

    // The cell texts of sheet n (from 1) of an xlsx, row by row, each cell at its column.
    static List<List<String>> sheet(byte[] xlsx, int n) throws Exception {
        String xml = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("xl/worksheets/sheet" + n + ".xml")) xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        List<List<String>> rows = new ArrayList<>();
        Matcher row = Pattern.compile("<row[^>]*>(.*?)</row>").matcher(xml);
        while (row.find()) {
            List<String> cells = new ArrayList<>();
            Matcher cell = Pattern.compile("<c r=\"([A-Z]+)[0-9]+\"[^>]*>.*?<t[^>]*>(.*?)</t>").matcher(row.group(1));
            while (cell.find()) {
                int column = 0;
                for (char ch : cell.group(1).toCharArray()) column = column * 26 + ch - 'A' + 1;
                while (cells.size() < column - 1) cells.add("");
                cells.add(cell.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
            }
            rows.add(cells);
        }
        return rows;
    }

    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static String dialogMessage() {
        return ((TextView) ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(android.R.id.message)).getText().toString();
    }

    // A grade's list with each pupil's age at the reference date, on the page and in the xlsx
    // (the list sheet, then the sheet of missing data).
    @Test
    public void classListWithAgesExportsXlsx() throws Exception {
        MainActivity activity = synced(server);
        openOfflineReports(activity);
        HomeTest.tap(activity, "قوائم القبول والتقديم");
        editText(activity.contentLayout).setText("2026-10-01");
        HomeTest.tap(activity, "قائمة الصف الأول الابتدائي");
        assertTrue(HomeTest.shows(activity, "قائمة الصف الأول الابتدائي"));
        assertTrue(HomeTest.shows(activity, "6 سنة و10 شهر"));
        HomeTest.tap(activity, "تصدير القائمة Excel");
        assertEquals("SchoolDesk-admission-10101-11.xlsx", activity.exportFileName);
        List<List<String>> rows = sheet(activity.exportBytes, 1);
        assertEquals(7, rows.size());
        assertEquals("كود التلميذ", rows.get(0).get(1));
        // Sorted by name; born 2019-11-28 is 6 years and 10 months on 2026-10-01 (the day before
        // the birthday counts one month less), born 2019-04-10 is 7 years and 5 months.
        for (List<String> row : rows) {
            if (row.get(1).equals("1001004")) assertEquals("6 سنة و10 شهر", row.get(5));
            if (row.get(1).equals("1001001")) assertEquals("7 سنة و5 شهر", row.get(5));
        }
        assertEquals("1", rows.get(1).get(0));
        assertEquals("مفيش بيانات ناقصة في القائمة", sheet(activity.exportBytes, 2).get(1).get(0));
    }

    // The grades come from the ministry, a grade's classes from its student list, and one
    // class's list file (a PDF of that class's pupils) is downloaded, kept and offered.
    @Test
    public void gradeClassesAndClassListDownload() throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "التقارير PDF");
        HomeTest.tap(activity, "تقارير وإحصاءات");
        HomeTest.tap(activity, "كشوف طلبة الفصول");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "الصف الأول الابتدائي"));
        HomeTest.tap(activity, "الصف الأول الابتدائي");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "كشف الفصل 2 داخل الصف الأول الابتدائي"));
        assertTrue(HomeTest.shows(activity, "كشف الفصل 1 داخل الصف الأول الابتدائي"));
        assertFalse(HomeTest.shows(activity, "جاري التنفيذ…") || HomeTest.shows(activity, "إيقاف"));
        HomeTest.tap(activity, "كشف الفصل 2 داخل الصف الأول الابتدائي");
        SyncTest.waitFor(() -> activity.exportBytes != null);
        assertEquals("كشف الصف الأول الابتدائي فصل 2 - مدرسة 10101 - 10101.pdf", activity.exportFileName);
        String pdf = new String(activity.exportBytes, StandardCharsets.UTF_8);
        // Class 2 of grade 1 holds 1001002, 1001004 and 1001006, and no pupil of class 1.
        for (String code : new String[]{"1001002", "1001004", "1001006"}) assertTrue(code, pdf.contains(MinistryPdfTest.pdfText(code).substring(5, 33)));
        assertTrue(!pdf.contains(MinistryPdfTest.pdfText("1001001").substring(5, 33)));
        assertTrue(new java.io.File(activity.getFilesDir(), "downloads/10101-11-18-2.bin").isFile());
    }

    // A reference date that is not a date ends in the app's message.
    @Test
    public void referenceDateNotADateShowsMessage() throws Exception {
        MainActivity activity = synced(server);
        openOfflineReports(activity);
        HomeTest.tap(activity, "قوائم القبول والتقديم");
        editText(activity.contentLayout).setText("أول أكتوبر");
        HomeTest.tap(activity, "قائمة الصف الثاني الابتدائي");
        assertEquals("تاريخ المرجع غير صالح، اكتبه بالشكل 2026-10-01", dialogMessage());
    }
}
