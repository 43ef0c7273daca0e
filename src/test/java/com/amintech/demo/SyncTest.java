package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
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

    // MainActivity behind the licence check: the test puts the licence state in place (no licence
    // can be made here), then hands the stand-in's login response for the account to the app's
    // own sign-in step, which stores the school's session.
    static MainActivity signedIn(SchoolServer server, String email, String password) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.licenseJson = new JSONObject().put("schools", new JSONArray().put(SCHOOL)).put("customer", new JSONObject()
                .put("schools", new JSONArray().put(new JSONObject().put("code", SCHOOL).put("email", "nasr.primary@moe.edu.eg").put("stage", "1"))));
        activity.showMainPage();
        String login = post(server.url() + "/api/Account/Login", new JSONObject().put("email", email).put("password", password).toString());
        activity.handleLoginIntent(new Intent().putExtra("school", SCHOOL).putExtra("data", login));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static MainActivity signedIn(SchoolServer server) throws Exception {
        return signedIn(server, "nasr.primary@moe.edu.eg", "Nasr-2026-pass");
    }

    static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // Idles the main looper until done holds, for at most 10 s.
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static TreeSet<String> codesInData(String school) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/school-data.json")), StandardCharsets.UTF_8));
        TreeSet<String> codes = new TreeSet<>();
        for (int i = 0; i < data.getJSONArray("schools").length(); i++) {
            JSONObject s = data.getJSONArray("schools").getJSONObject(i);
            if (!s.getString("code").equals(school)) continue;
            for (int j = 0; j < s.getJSONArray("students").length(); j++) codes.add(s.getJSONArray("students").getJSONObject(j).getString("studentCode"));
        }
        return codes;
    }

    // From the student-affairs page, the sync brings every student of the school into the
    // local copy and the last-sync label shows.
    @Test
    public void syncStoresEveryStudentAndShowsLastSync() throws Exception {
        MainActivity activity = signedIn(server);
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "شؤون الطلبة");
        HomeTest.tap(activity, "مزامنة بيانات الطلبة");
        waitFor(() -> activity.activeSchools.isEmpty());
        JSONArray students = activity.loadJsonCached(SCHOOL).getJSONArray("students");
        TreeSet<String> codes = new TreeSet<>();
        for (int i = 0; i < students.length(); i++) codes.add(students.getJSONObject(i).getString("code"));
        assertEquals(codesInData(SCHOOL), codes);
        assertEquals(14, students.getJSONObject(0).getJSONObject("detail").getString("nationalId").length());
        String label = "آخر مزامنة: " + MainActivity.formatDate(System.currentTimeMillis());
        assertTrue(HomeTest.shows(activity, label));
        assertTrue(HomeTest.shows(activity, "شؤون الطلبة • مدرسة النصر الابتدائية"));
        // The copy is kept on the device: a new start reads it back.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(students.length(), again.loadJsonCached(SCHOOL).getJSONArray("students").length());
        assertEquals(label, again.getLastSyncLabel(SCHOOL));
    }

    // A token the ministry rejects (401) fails the sync, marks the stored session rejected and
    // keeps no copy.
    @Test
    public void rejectedSessionFailsTheSync() throws Exception {
        MainActivity activity = signedIn(server);
        server.stop();
        server = AppLauncher.startSchoolServer(); // a restarted server knows none of the old tokens
        activity.syncSchool(SCHOOL);
        waitFor(() -> activity.activeSchools.isEmpty());
        assertTrue(HomeTest.shows(activity, "لم تعتمد المزامنة الجديدة"));
        assertNull(activity.loadJsonCached(SCHOOL));
        assertNotNull(activity.getSharedPreferences("school-sessions-v1", 0).getString("reject/" + SCHOOL, null));
    }

    // A limit from the site (429) stops reading: the next sync fails without asking it, and the
    // transfer form first asks for the manual try (ActionRunnable 15), which lets reads go again.
    @Test
    public void limitStopsReadingUntilManualTry() throws Exception {
        MainActivity activity = signedIn(server);
        com.sun.net.httpserver.HttpServer limit = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        limit.createContext("/", ex -> { ex.sendResponseHeaders(429, -1); ex.close(); });
        limit.start();
        try {
            activity.getPrefs().edit().putString("schoolApiUrl", "http://127.0.0.1:" + limit.getAddress().getPort()).commit();
            activity.syncSchool(SCHOOL);
            waitFor(() -> activity.activeSchools.isEmpty());
            activity.getPrefs().edit().putString("schoolApiUrl", server.url()).commit();
            activity.syncSchool(SCHOOL);
            waitFor(() -> activity.activeSchools.isEmpty());
            assertNull(activity.loadJsonCached(SCHOOL));
            HomeTest.tap(activity, "رجوع للمدرسة");
            HomeTest.tap(activity, "تسجيل طلب نقل");
            android.app.AlertDialog stopped = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("القراءة متوقفة بعد رفض أو تقييد", shadowOf(stopped).getTitle().toString());
            stopped.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(HomeTest.shows(activity, "مفيش نسخة محلية للمدرسة دي. اعمل مزامنة بيانات الطلبة الأول"));
        } finally {
            limit.stop(0);
            app.school.SchoolApiClient.offlineMode = false;
        }
    }

    // Cancel stops the sync and keeps the earlier state (no copy, no last-sync label); the server
    // here never answers, so the cancel always lands while a read is open.
    @Test
    public void cancelKeepsNoCopy() throws Exception {
        MainActivity activity = signedIn(server);
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            activity.getPrefs().edit().putString("schoolApiUrl", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            activity.syncSchool(SCHOOL);
            Thread.sleep(300);
            HomeTest.tap(activity, "إلغاء المزامنة");
            waitFor(() -> activity.activeSchools.isEmpty());
        }
        assertTrue(HomeTest.shows(activity, "ألغيت المزامنة"));
        assertNull(activity.loadJsonCached(SCHOOL));
        assertEquals("", activity.getLastSyncLabel(SCHOOL));
        HomeTest.tap(activity, "رجوع للمدرسة");
        assertTrue(HomeTest.shows(activity, "مزامنة بيانات الطلبة"));
    }
}
