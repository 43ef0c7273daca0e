/*
 * Exercises the transfers and exemptions reports under Robolectric against a local school server
 * started and stopped for each test. One test registers a transfer through TransferTest's helpers,
 * then follows it into its PDF, the school's group ZIP and the transfers spreadsheet. The others
 * load the exemptions report, either from the school server or, for the checks, from a throwaway
 * HTTP server that returns a fixed body. Spreadsheets are read back through text.
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.SchoolServer;

// The transfers report (it holds a transfer registered on the form) and the exemptions
// report, its table, its export and its checks; the registered transfer's PDF and the group ZIP.
@RunWith(RobolectricTestRunner.class)
public class TransferReportTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // The text of every part of an xlsx (or any ZIP) file.
    static String text(byte[] zip) throws Exception {
        // Every entry is read to its end and appended in archive order as UTF-8, so a single
        // contains call can search across all entries at once.
        StringBuilder out = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes on a ZipInputStream stops at the end of the current entry, so each loop
            // pass reads exactly one entry.
            for (ZipEntry e; (e = in.getNextEntry()) != null;) out.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    @Test
    public void transfersReportHoldsRegisteredTransferAndItsPdf() throws Exception {
        MainActivity activity = TransferTest.formFor(server, "مصطفى عادل");
        TransferTest.chooseTarget(activity);
        TransferTest.fillGuardian(activity);
        HomeTest.tap(activity, "تسجيل الطلب");
        // Confirms the registration dialog; busy turning false marks the end of the background
        // work.
        TransferTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TransferTest.idle();
        SyncTest.waitFor(() -> !activity.busy);
        // Back on the form, the request's PDF.
        activity.showTransferRequest(SyncTest.SCHOOL);
        HomeTest.tap(activity, "طباعة طلب النقل PDF");
        SyncTest.waitFor(() -> activity.exportBytes != null);
        assertEquals("SchoolDesk-transfer-1001005.pdf", activity.exportFileName);
        assertTrue(new String(activity.exportBytes, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        // The print is remembered per school under a lastPrint key whose value holds the student's
        // code.
        assertTrue(activity.getStatePrefs().getString("lastPrint/10101", "").contains("1001005"));
        ShadowDialog.getLatestDialog().dismiss();
        // The school's registered requests as one group ZIP.
        activity.showTransferRequest(SyncTest.SCHOOL);
        HomeTest.tap(activity, "طباعة طلبات النقل المسجلة ZIP");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "حفظ ZIP وبيان النتائج"));
        // The group reports one of eighteen requests done, yet still offers the ZIP and its
        // results statement.
        assertTrue(HomeTest.shows(activity, "تم جزئيًا: نجح 1 من 18"));
        HomeTest.tap(activity, "حفظ ZIP وبيان النتائج");
        assertEquals("Schoolbook-pdf-group-10101-transfers.zip", activity.exportFileName);
        // The ZIP holds the same PDF under the same name as the single print.
        assertTrue(ReviewZipTest.entries(activity.exportBytes).get("SchoolDesk-transfer-1001005.pdf").startsWith("%PDF-"));
        ShadowDialog.getLatestDialog().dismiss();
        // Cleared so the wait below ends on the new spreadsheet and not on the ZIP bytes still
        // held.
        activity.exportBytes = null;
        activity.showReports(SyncTest.SCHOOL);
        HomeTest.tap(activity, "المنقولون Excel");
        SyncTest.waitFor(() -> activity.exportBytes != null);
        assertEquals("SchoolApp-Transfers-10101.xlsx", activity.exportFileName);
        String sheet = text(activity.exportBytes);
        assertTrue(sheet.contains("مصطفى عادل عادل رزق"));
        assertTrue(sheet.contains("700001"));
        assertTrue(sheet.contains("من المدرسة"));
    }

    @Test
    public void exemptionsReportShownAndExported() throws Exception {
        MainActivity activity = ReviewZipTest.reports(server);
        HomeTest.tap(activity, "متابعة وتقرير الإعفاءات");
        HomeTest.tap(activity, "تحميل تقرير الإعفاءات");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "تصدير تقرير الإعفاءات Excel"));
        // The report shows the two students the server returned.
        assertTrue(HomeTest.shows(activity, "2 تلميذ من رد الوزارة الحالي، زي ما هو في الوزارة بالظبط"));
        assertTrue(HomeTest.shows(activity, "يوسف خالد عادل عبد الله"));
        assertTrue(HomeTest.shows(activity, "أبناء الشهداء"));
        HomeTest.tap(activity, "تصدير تقرير الإعفاءات Excel");
        assertEquals("SchoolApp-Exemptions-10101.xlsx", activity.exportFileName);
        String sheet = text(activity.exportBytes);
        // One expected student's code must be present and another's absent.
        assertTrue(sheet.contains("ذوو الهمم") && sheet.contains("1001008") && !sheet.contains("1001012"));
    }

    // Replies with body to every call, in place of the ministry.
    static HttpServer fake(String body) throws Exception {
        // Port 0 lets the system pick a free port; callers read it back from getAddress.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets status 200 and the same body, with its length sent up front.
        fake.createContext("/", ex -> {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        fake.start();
        return fake;
    }

    static JSONObject entry(String school, String code) throws Exception {
        JSONObject row = new JSONObject();
        // Every known exemption column is filled with x before the two identity fields are set, so
        // a row has every expected column unless a case changes it.
        for (String key : app.school.LicenseApi.exemptionKeys) row.put(key, "x");
        return row.put("schoolCode", school).put("studentCode", code);
    }

    // A report that is empty, of another school, with a student twice, with a new field or a
    // missing one is refused whole, each with its message.
    @Test
    public void exemptionsReportChecks() throws Exception {
        MainActivity activity = ReviewZipTest.reports(server);
        // Each pair is a body for the fake server and the message its refusal must show: an empty
        // list, another school, a repeated student, an added note column, then null and nested
        // values.
        Object[][] cases = {
            {new JSONArray(), "لا توجد صفوف إعفاءات متحققة للتصدير"},
            {new JSONArray().put(entry("20202", "1001001")), "تقرير الإعفاءات لمدرسة مختلفة أو غير متحققة"},
            {new JSONArray().put(entry("10101", "1001001")).put(entry("10101", "1001001")), "تلميذ مكرر أو غير متحقق"},
            {new JSONArray().put(entry("10101", "1001001").put("note", "x")), "أعمدة تقرير الإعفاءات تغيرت؛ يلزم مراجعة المصدر بدل إسقاطها"},
            {new JSONArray().put(entry("10101", "1001001").put("status", JSONObject.NULL).put("amount", new JSONObject())), "بيانات إعفاءات متفرعة غير متحققة"},
        };
        for (Object[] c : cases) {
            // A new server for each case, stopped at the end of the loop, so no body carries into
            // the next case.
            HttpServer site = fake(c[0].toString());
            // Pointing schoolApiUrl at this server makes the report's read come from it.
            activity.getPrefs().edit().putString("schoolApiUrl", "http://127.0.0.1:" + site.getAddress().getPort()).commit();
            activity.showReports(SyncTest.SCHOOL);
            HomeTest.tap(activity, "متابعة وتقرير الإعفاءات");
            HomeTest.tap(activity, "تحميل تقرير الإعفاءات");
            // Each bad body must stop the read with the read-incomplete heading.
            SyncTest.waitFor(() -> HomeTest.shows(activity, "لم تكتمل القراءة"));
            assertTrue((String) c[1], AppLauncher.find(AppLauncher.screen(activity), (String) c[1]) != null);
            // Closes the refusal before the next case opens the report again.
            ShadowDialog.getLatestDialog().dismiss();
            site.stop(0);
        }
    }
}
