/*
 * Robolectric tests of the class sheets and the pupil review on the reports page, each run against
 * a SchoolServer that is started fresh before the test and stopped after it. The reports helper
 * signs in through SyncTest and taps through to the reports and statistics page. Each export test
 * pulls grades, waits for the success count, saves the ZIP, and then unpacks it with the entries
 * helper to check the file name, the number of entries and their contents. The last test skips the
 * sign-in and checks that no grades are read and nothing is exported.
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SchoolServer;

// The class sheets of every grade and the review of one grade, each as a ZIP with its
// statement, from the reports page.
@RunWith(RobolectricTestRunner.class)
public class ReviewZipTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the activity already on the reports and statistics page, signed in to the ministry.
     */
    static MainActivity reports(SchoolServer server) throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "التقارير PDF");
        HomeTest.tap(activity, "تقارير وإحصاءات");
        return activity;
    }

    /**
     * Entries are kept in ZIP order, and each is decoded as UTF-8 text; PDFs still start with
     * "%PDF-" because that header is ASCII. An entry with a repeated name overwrites the earlier
     * one.
     */
    static Map<String, String> entries(byte[] zip) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) out.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return out;
    }

    // Every class found in the grades' student lists (grade 11: classes 1 and 2, grade 12: class 1)
    // is one PDF of the ZIP, beside the statement.
    @Test
    public void classSheetsOfAllGradesAsZip() throws Exception {
        MainActivity activity = reports(server);
        HomeTest.tap(activity, "صفوف كشوف الفصول");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "سحب جميع فصول جميع صفوف المدرسة"));
        // The grade 12 open button appearing shows the grades were read from the student lists.
        assertTrue(HomeTest.shows(activity, "فتح الصف: الصف الثاني الابتدائي • 12"));
        HomeTest.tap(activity, "سحب جميع فصول جميع صفوف المدرسة");
        // Three classes: grade 11 classes 1 and 2, and grade 12 class 1.
        SyncTest.waitFor(() -> HomeTest.shows(activity, "نجح 3 من 3 فصل مكتشف"));
        HomeTest.tap(activity, "حفظ ZIP بالكشوف وبيان النتائج");
        assertEquals("Sampleworks-class-reports-10101.zip", activity.exportFileName);
        Map<String, String> zip = entries(activity.exportBytes);
        // Four entries: the three class PDFs plus the results statement.
        assertEquals(4, zip.size());
        String sheet = zip.get("الصف الأول الابتدائي - فصل 2 • 11.pdf");
        assertTrue(sheet.startsWith("%PDF-"));
        // The statement marks each class that was pulled with a check mark.
        assertTrue(zip.get("بيان النتائج.txt").contains("✔ الصف الثاني الابتدائي - فصل 1"));
    }

    // One grade's review: "1 of 1 grade", a ZIP of its PDF; the ZIP holds only that grade.
    @Test
    public void reviewOfOneGradeAsZip() throws Exception {
        MainActivity activity = reports(server);
        HomeTest.tap(activity, "صفوف تقارير مراجعة الطلبة");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "سحب مراجعة بيانات طلاب المدرسة كلها"));
        // Only grade 12 is exported, so the count below is 1 of 1.
        HomeTest.tap(activity, "تصدير صف فقط: الصف الثاني الابتدائي • 12");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "نجح 1 من 1 صف"));
        HomeTest.tap(activity, "حفظ ZIP بتقارير الصفوف وأسمائها");
        // The name keeps "all" even when a single grade was exported.
        assertEquals("Sampleworks-pupil-review-all-10101.zip", activity.exportFileName);
        Map<String, String> zip = entries(activity.exportBytes);
        // Two entries: grade 12's PDF and one other; the check below confirms the PDF.
        assertEquals(2, zip.size());
        assertTrue(zip.get("الصف الثاني الابتدائي • 12.pdf").startsWith("%PDF-"));
        HomeTest.tap(activity, "رجوع لمراجعة الطلبة");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "سحب مراجعة بيانات طلاب المدرسة كلها"));
    }

    // Without a ministry session the grades are not read: the unfinished-read card and the
    // message, and no ZIP.
    @Test
    public void noSessionNoGrades() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        // The school is selected but never signed in to the ministry, so there is no session.
        activity.selectSchool(SyncTest.SCHOOL);
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "التقارير PDF");
        HomeTest.tap(activity, "تقارير وإحصاءات");
        HomeTest.tap(activity, "صفوف كشوف الفصول");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "لم تكتمل القراءة"));
        assertTrue(AppLauncher.find(AppLauncher.screen(activity), "سجّل دخول المدرسة الأول") != null);
        // The export buffer stays null because no ZIP was built.
        assertEquals(null, activity.exportBytes);
    }
}
