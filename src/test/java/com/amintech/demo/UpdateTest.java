package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.school.LoginDiagnostics;
import app.school.UpdateChecker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.SchoolServer;

// The maker's service stand-in: the update feed, the crash log and the sign-in
// diagnostics.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    SchoolServer server;

    @Before
    public void startServers() throws Exception {
        server = AppLauncher.startSchoolServer();
        // The feed file is reset here before each test, so a test that switches to the offered
        // feed cannot leak that choice into the next one.
        AppLauncher.maker.updateFile = "stubs/update.json";
    }

    @After
    public void stopServers() {
        server.stop();
    }

    // The about page's update button reads the feed: no update, then an offered build whose
    // signature is not the build's key, refused with its message before any download.
    @Test
    public void updateCheckFromTheAboutPage() throws Exception {
        MainActivity activity = LicenceFileTest.home();
        HomeTest.tap(activity, "التقارير PDF");
        HomeTest.tap(activity, "عن التطبيق");
        HomeTest.tap(activity, "تحقق من التحديثات");
        SyncTest.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("مفيش إصدار أحدث منشور."));
        AppLauncher.maker.updateFile = "stubs/update-offered.json";
        HomeTest.tap(activity, "تحقق من التحديثات");
        SyncTest.waitFor(() -> "توقيع خلاصة التحديث مش صحيح، فالتحديث اتوقف قبل التنزيل".equals(ShadowToast.getTextOfLatestToast()));
        // A null pendingUpdate shows the refused build was never kept for download.
        assertNull(activity.updateManager.pendingUpdate);
        assertTrue(HomeTest.shows(activity, "تحقق من التحديثات"));
    }

    /**
     * Returns the message of whatever parseUpdate throws, with the installed version set to 1 so
     * the offered build counts as newer.
     */
    static String refusal(JSONObject feed) {
        try {
            UpdateChecker.parseUpdate(feed.toString(), 1);
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it. The return is never reached.
            fail("accepted");
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    // UpdateChecker's refusals: an older build is no update; size, digest, address and signature
    // each stop the offered build.
    @Test
    public void updateCheckerRefusals() throws Exception {
        JSONObject offered = new JSONObject(new String(Files.readAllBytes(new File("stubs/update-offered.json").toPath()), StandardCharsets.UTF_8));
        // With the installed version equal to the feed's own versionCode, parseUpdate returns null
        // rather than throwing.
        assertNull(UpdateChecker.parseUpdate(offered.toString(), offered.getInt("versionCode")));
        // Each case edits a fresh copy, so offered stays unchanged for the last assertion. The
        // oversized length and the short digest give the same message.
        assertEquals("بيانات ملف التحديث في الخدمة غير مكتملة", refusal(new JSONObject(offered.toString()).put("size", 41943041L)));
        assertEquals("بيانات ملف التحديث في الخدمة غير مكتملة", refusal(new JSONObject(offered.toString()).put("sha256", "12ab")));
        assertEquals("رابط ملف التحديث في الخدمة غير معتمد", refusal(new JSONObject(offered.toString()).put("url", "http://updates.example/a.apk")));
        assertEquals("رابط ملف التحديث في الخدمة غير معتمد", refusal(new JSONObject(offered.toString()).put("url", "https://other.example/a.apk")));
        // The unedited feed fails only at the signature. Its size, digest and address therefore
        // pass, so each edited copy above isolates one field.
        assertEquals("توقيع خلاصة التحديث مش صحيح، فالتحديث اتوقف قبل التنزيل", refusal(offered));
    }

    // An uncaught error is written to last-error.txt, and the sign-in diagnostics reach the
    // maker's service, where the stand-in keeps them.
    @Test
    public void crashLogAndDiagnostics() throws Exception {
        MainActivity activity = LicenceFileTest.home();
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("خطأ للتجربة");
        }, "worker-x");
        failing.start();
        // join returns only after the thread has died, and its uncaught-exception handler runs
        // before that, so the file is complete when it is read.
        failing.join();
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "last-error.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains(" worker-x\njava.lang.IllegalStateException: خطأ للتجربة"));

        LoginDiagnostics.enqueueEvent("login-fail", "https://student.emis.gov.eg/login?code=abc token refused", "web", "");
        SyncTest.waitFor(() -> AppLauncher.maker.diagnostics.stream().anyMatch(upload -> upload.toString().contains("login-fail")));
        JSONObject upload = AppLauncher.maker.diagnostics.stream().filter(u -> u.toString().contains("login-fail")).findFirst().get();
        assertTrue(upload.getBoolean("failed"));
        assertEquals("student.emis.gov.eg/login", upload.getJSONArray("events").getJSONObject(upload.getJSONArray("events").length() - 1).getString("reason").split(" ")[0]);
    }
}
