package com.amintech.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MinistryPdfTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // A PDF text string as the stand-in writes it.
    static String pdfText(String text) {
        StringBuilder hex = new StringBuilder("<FEFF");
        for (char ch : text.toCharArray()) hex.append(String.format("%04X", (int) ch));
        return hex.append('>').toString();
    }

    static void openPdfReports(MainActivity activity) {
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "التقارير PDF");
        HomeTest.tap(activity, "تقارير وإحصاءات");
        HomeTest.tap(activity, "تقارير الوزارة PDF");
    }

    // A ministry report is downloaded with the school's session, kept on the device and
    // offered as a PDF named for its kind and school.
    @Test
    public void reportDownloadedAndOffered() throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        openPdfReports(activity);
        HomeTest.tap(activity, "الطلبة حسب النوع");
        SyncTest.waitFor(() -> !activity.operationRunning);
        assertEquals("Acme-count-genderDesc-10101.pdf", activity.exportFileName);
        String pdf = new String(activity.exportBytes, StandardCharsets.UTF_8);
        assertTrue(pdf.startsWith("%PDF-"));
        // Grade 1 of the stand-in's school has three boys and three girls.
        assertTrue(pdf.contains(pdfText("11 | ذكر | 3")));
        assertTrue(pdf.contains(pdfText("11 | أنثى | 3")));
        assertArrayEquals(activity.exportBytes, Files.readAllBytes(new File(activity.getFilesDir(), "downloads/10101-school-2--1.bin").toPath()));
        assertTrue(HomeTest.shows(activity, "الطلبة حسب النوع"));
    }

    // A session the ministry rejects ends in its message, back on the reports page, with nothing
    // offered.
    @Test
    public void rejectedSessionShowsReason() throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        server.stop();
        server = AppLauncher.startSchoolServer();
        openPdfReports(activity);
        HomeTest.tap(activity, "أرقام موبايل أولياء الأمور");
        SyncTest.waitFor(() -> !activity.operationRunning);
        assertEquals("الوزارة رفضت الجلسة (401). سجّل دخول المدرسة تاني", ClassListTest.dialogMessage());
        assertTrue(HomeTest.shows(activity, "أرقام موبايل أولياء الأمور"));
        assertEquals(null, activity.exportBytes);
    }
}
