/*
 * Robolectric tests of signing in to a school's ministry account through LoginActivity's WebView,
 * against a SchoolServer started before each test and stopped after it. loginResponse gets a real
 * login body from the server. signIn taps the panel's button, starts LoginActivity from the queued
 * intent, and plays the page-finished and script-result callbacks with that body. The tests then
 * hand the login result to MainActivity and check the cached session and API client. They also
 * check that a restarted server's 401 marks the session rejected, and that an account of the wrong
 * school is refused.
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.school.CachedBatch;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // The login response the stand-in issues to an account, as the ministry page keeps it.
    String loginResponse(String email, String password) throws Exception {
        // Posts the email and password as JSON and returns the response body unchanged.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + "/api/Account/Login").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Closing the output stream completes the request body before the response is read.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject().put("email", email).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // Taps the panel's login button and plays the WebView: the page finishes, then the script's
    // result (the login response, JSON-quoted) goes to the callback the activity gave it.
    ActivityController<LoginActivity> signIn(MainActivity main, String response) {
        HomeTest.tap(main, "تسجيل دخول");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup();
        WebView web = webView(login.get().getWindow().getDecorView());
        // The activity waits for the page to finish before it evaluates its script, so this call
        // must come first.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://student.emis.gov.eg/");
        // The value is JSON-quoted because a WebView hands script results back JSON-encoded.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(response));
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    // Signing in to the selected school stores its session, handed back to MainActivity.
    @Test
    public void signInStoresSession() throws Exception {
        MainActivity main = SchoolChoiceTest.licensedHome();
        // The account belongs to 10101, the school licensedHome leaves selected.
        LoginActivity login = signIn(main, loginResponse("nasr.primary@moe.edu.eg", "Nasr-2026-pass")).get();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        // The result intent is delivered to main by hand, as the shadow does not return it on its
        // own.
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        CachedBatch session = main.getCachedSchool("10101");
        assertEquals("10101", session.schoolCode);
        // Stage "1" matches the stage given for 10101 in licensedHome's licence.
        assertEquals("1", session.stageCode);
        assertTrue(main.isLoggedIn("10101"));
        assertTrue(HomeTest.shows(main, "متسجل دخول على موقع الوزارة"));
        // The client must use the cached session object itself, not a copy.
        assertSame(session, main.createApiClient("10101").batch);
    }

    // A token the ministry no longer knows (HTTP 401) marks the stored session as rejected.
    @Test
    public void rejectedTokenMarksSession() throws Exception {
        MainActivity main = SchoolChoiceTest.licensedHome();
        LoginActivity login = signIn(main, loginResponse("nasr.primary@moe.edu.eg", "Nasr-2026-pass")).get();
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // A restarted server no longer knows the issued token, so the next request gets HTTP 401.
        server.stop();
        server = SchoolServer.start();
        // The new server may listen on another address, so the stored API URL is updated before
        // the client is created.
        main.getPrefs().edit().putString("schoolApiUrl", server.url()).commit();
        CachedBatch session = main.getCachedSchool("10101");
        try {
            main.createApiClient("10101").request("GET", "/api/School/GetSchoolData", session.payload, session.schoolCode, session.stageCode, null, 65536);
            fail("401 expected");
        } catch (java.io.IOException expected) {
            // The IOException's message carries the status code.
            assertTrue(expected.getMessage().contains("401"));
        }
        // The rejection is stored under "reject/" plus the school code in the session preferences.
        assertTrue(main.getSharedPreferences("school-sessions-v1", 0).contains("reject/10101"));
    }

    // Signing in with another school's account is refused with LoginResultCallback's message.
    @Test
    public void wrongSchoolRefused() throws Exception {
        MainActivity main = SchoolChoiceTest.licensedHome();
        // This account belongs to 20202, while 10101 is the selected school.
        LoginActivity login = signIn(main, loginResponse("hamdy.prep@moe.edu.eg", "Hamdy-2026-pass")).get();
        // The screen stays open and shows the refusal instead of returning a result.
        assertFalse(login.isFinishing());
        assertEquals("تسجيل الدخول ما كملش: بيانات المدرسة المختارة تختلف عن جلسة الوزارة. لم تُعتمد الجلسة", login.statusText.getText().toString());
        // Nothing was cached for the selected school.
        assertNull(main.getCachedSchool("10101"));
    }
}
