package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.school.CryptoUtils;
import app.school.LicenseRequestTask2;
import app.school.RequestHub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MakerServer;
import stubs.SchoolServer;

// The licence service's jobs against the maker's service stand-in, which refuses every licence and account call; what
// the app does with an accepted reply is played by test code only.
@RunWith(RobolectricTestRunner.class)
public class LicenceServerTest {
    static final String REFUSED = "الخدمة رفضت الطلب";
    SchoolServer server;

    @Before
    public void startServers() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServers() {
        server.stop();
    }

    static void waitForMessage(String text) throws Exception {
        SyncTest.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && text.equals(LicenceFileTest.message()));
    }

    // The activation form, filled for one school, reached from the preview.
    static MainActivity activationForm() {
        MainActivity activity = LicenceFileTest.home();
        HomeTest.tap(activity, "شؤون الطلبة");
        HomeTest.tap(activity, "طلب تفعيل من المطور");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LicenceFileTest.type(activity, "activation/name", "أ. سامية فؤاد");
        LicenceFileTest.type(activity, "activation/phone", "01012345678");
        LicenceFileTest.type(activity, "activation/0/name", "مدرسة النصر الابتدائية");
        LicenceFileTest.type(activity, "activation/0/code", "10101");
        LicenceFileTest.type(activity, "activation/0/email", "nasr.primary@moe.edu.eg");
        return activity;
    }

    // The online request reaches the service, whose refusal is shown; no licence is stored and
    // the request stays saved for the follow-up.
    @Test
    public void onlineRequestRefused() throws Exception {
        MainActivity activity = activationForm();
        HomeTest.tap(activity, "إرسال الطلب أونلاين");
        waitForMessage(REFUSED);
        assertEquals("", activity.getStatePrefs().getString("license", ""));
        assertTrue(activity.getStatePrefs().getString("selfPendingCustomer", "").contains("10101"));
        assertTrue(AppLauncher.maker.asked.contains("POST /v1/challenge"));
    }

    // The direct request is refused when the issuer's keys are asked for, and nothing is left
    // pending; a request must keep every school of the licence it renews (a licence signed by a
    // test issuer key, put in place by test code).
    @Test
    public void directRequestRefusedAndRenewalKeepsEverySchool() throws Exception {
        MainActivity activity = activationForm();
        HomeTest.tap(activity, "إرسال طلب مشفر للمُصدر");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(REFUSED);
        assertNull(activity.getRouter().pendingRequest());

        KeyPair issuer = LicenceFileTest.ecKeys();
        activity.publicKey = issuer.getPublic();
        String payload = new JSONObject().put("schools", new JSONArray().put("10101").put("20202"))
                .put("device", CryptoUtils.encodeKey(activity.keyPair.getPublic())).toString();
        activity.getStatePrefs().edit().putString("license", new JSONObject().put("license", payload)
                .put("signature", CryptoUtils.sign(payload, issuer.getPrivate())).toString()).commit();
        HomeTest.tap(activity, "إرسال طلب مشفر للمُصدر");
        assertEquals("الطلب لازم يشمل كل المدارس المرخصة السابقة", LicenceFileTest.message());
    }

    // A pending direct request (put in place by test code): its page, the check refused by the
    // service, no second check within a minute, replies for another request ignored, and a cancel
    // refused leaves it pending.
    @Test
    public void pendingRequestFollowUp() throws Exception {
        MainActivity activity = LicenceFileTest.home();
        RequestHub hub = activity.getRouter();
        JSONObject request = new JSONObject().put("id", "req-1").put("base", "").put("codes", "10101")
                .put("customerName", "أ. سامية فؤاد").put("sealed", "s").put("status", "جاهز للإرسال");
        hub.savePending(request);
        activity.showPendingRequests();
        assertTrue(HomeTest.shows(activity, "المدارس: 10101\nالحالة: جاهز للإرسال"));
        int asked = AppLauncher.maker.asked.size();
        HomeTest.tap(activity, "تحقق من الطلب");
        waitForMessage(REFUSED);
        ShadowAlertDialog.getLatestDialog().dismiss();
        int afterFirst = AppLauncher.maker.asked.size();
        assertTrue(afterFirst > asked);
        HomeTest.tap(activity, "تحقق من الطلب");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(afterFirst, AppLauncher.maker.asked.size());

        new LicenseRequestTask2(hub, request, 0).accept(new JSONObject().put("requestId", "req-2").put("state", "rejected"));
        assertEquals("جاهز للإرسال", hub.pendingRequest().getString("status"));
        new LicenseRequestTask2(hub, request, 0).accept(new JSONObject().put("requestId", "req-1").put("state", "rejected"));
        assertEquals("rejected", hub.pendingRequest().getString("state"));
        hub.onSubmitResult(request, new JSONObject().put("requestId", "req-2"));
        assertEquals("رد الخدمة لا يخص الطلب الحالي", LicenceFileTest.message());

        activity.showPendingRequests();
        HomeTest.tap(activity, "إلغاء الطلب");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(REFUSED);
        assertEquals("req-1", hub.pendingToken());
    }

    // The licence screen's refresh asks the service and shows its refusal; nothing changes.
    @Test
    public void refreshRefused() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        activity.showLicenseScreen();
        HomeTest.tap(activity, "استيراد الترخيص");
        HomeTest.tap(activity, "حدّث الترخيص من السيرفر");
        SyncTest.waitFor(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.licenseCheckRunning);
        assertEquals("", activity.getStatePrefs().getString("license", ""));
    }

    // The home page's receipt panel shows the service's refusal, and so does an upload.
    @Test
    public void receiptPanelAndUploadRefused() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        SyncTest.waitFor(() -> HomeTest.shows(activity, REFUSED));
        activity.onActivityResult(49, Activity.RESULT_OK, new Intent().setData(receipt(1000)));
        waitForMessage(REFUSED);
    }

    static Uri receipt(int size) throws Exception {
        File file = File.createTempFile("receipt", ".pdf");
        Files.write(file.toPath(), new byte[size]);
        return Uri.fromFile(file);
    }

    // Behind the check, a service that takes the receipt (test code) gets it in 204800-byte
    // chunks, each signed, then the done call.
    @Test
    public void receiptGoesInChunks() throws Exception {
        List<JSONObject> chunks = new ArrayList<>();
        HttpServer accepting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        accepting.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String reply = "{}";
            try {
                JSONObject sent = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (path.equals("/v1/challenge")) reply = new JSONObject().put("nonce", "n-1").toString();
                if (path.equals("/v1/receipt-start")) reply = new JSONObject().put("id", "up-1").toString();
                if (path.equals("/v1/receipt-chunk")) chunks.add(new JSONObject(sent.getString("body")));
            } catch (Exception e) {
                reply = "{}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        accepting.start();
        try {
            MainActivity activity = SchoolChoiceTest.licensedHome();
            app.school.AppConfig.serverUrl = "http://127.0.0.1:" + accepting.getAddress().getPort();
            activity.onActivityResult(49, Activity.RESULT_OK, new Intent().setData(receipt(500000)));
            SyncTest.waitFor(() -> "تم رفع الإيصال، وفي انتظار مراجعة المطور".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(3, chunks.size());
            assertEquals(2, chunks.get(2).getInt("idx"));
            assertEquals(90400, android.util.Base64.decode(chunks.get(2).getString("data"), android.util.Base64.NO_WRAP).length);
        } finally {
            accepting.stop(0);
        }
    }

    // A seat the service blocked stops the school's jobs with its reason; an unchecked one is
    // checked first (refused: the state stays as it was) and the job then goes on.
    @Test
    public void seatGate() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        activity.getStatePrefs().edit().putString("licenseState/10101", new JSONObject().put("state", "blocked")
                .put("reason", "اشتراك المدرسة موقوف. راجع المطور.").toString()).commit();
        assertFalse(activity.checkAccess("10101", null));
        assertEquals("اشتراك المدرسة موقوف. راجع المطور.", LicenceFileTest.message());
        assertFalse(activity.checkAccess("30303", null));

        activity.getStatePrefs().edit().remove("licenseState/10101").commit();
        boolean[] ran = {false};
        assertFalse(activity.checkAccess("10101", () -> ran[0] = true));
        SyncTest.waitFor(() -> ran[0]);
        assertTrue(AppLauncher.maker.asked.contains("POST /v1/challenge"));
        assertEquals("{}", activity.getStatePrefs().getString("licenseState/10101", "{}"));
    }

    // The licence screen copies and shares the referral code, and opens the maker's offer.
    @Test
    public void referralAndOffer() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        activity.licenseJson.put("reference", "C-2026-17");
        activity.showLicenseScreen();
        HomeTest.tap(activity, "نسخ كود الإحالة");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("C-2026-17", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        HomeTest.tap(activity, "عروض المطور");
        String offer = new JSONObject(new String(Files.readAllBytes(new File("stubs/offer.json").toPath()), StandardCharsets.UTF_8)).getString("text");
        waitForMessage(offer);
        assertEquals(offer, activity.offerText);
        HomeTest.tap(activity, "مشاركة كود الإحالة");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("C-2026-17"));
        assertTrue(shared.endsWith(offer));
    }
}
