package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import app.school.NetworkWatcher;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SchoolServer;

// The licence screen and the expiry found by the clock's tick, behind the licence check.
@RunWith(RobolectricTestRunner.class)
public class LicenceScreenTest {
    // The more menu's "licence screen" shows the licence's term and schools and leads to the
    // import page (TaskRunnable 4) and back.
    @Test
    public void licenceScreenShowsTheLicence() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        long expiresAt = System.currentTimeMillis() + 30L * 86_400_000L;
        activity.licenseJson.put("reference", "C-2026-17").put("expiresAt", expiresAt);
        HomeTest.tap(activity, "التقارير PDF");
        HomeTest.tap(activity, "شاشة الترخيص");
        assertTrue(HomeTest.shows(activity, "ساري لحد " + MainActivity.formatDate(expiresAt)));
        assertTrue(HomeTest.shows(activity, "كود العميل: C-2026-17\nالنوع: سنوي\nالمدارس:\n• مدرسة 10101 (10101)\n• مدرسة 20202 (20202)"));
        HomeTest.tap(activity, "استيراد الترخيص");
        assertTrue(HomeTest.shows(activity, "حدّث الترخيص من السيرفر"));
        assertTrue(HomeTest.shows(activity, "استيراد ملف من الموبايل"));
        HomeTest.tap(activity, "رجوع");
        assertTrue(HomeTest.shows(activity, "ساري لحد " + MainActivity.formatDate(expiresAt)));
    }

    // A licence whose expiry has passed (put in place by the test) is caught by the next tick:
    // the expiry message once, the licence screen, and the services refused.
    @Test
    public void expiredLicenceStopsAtTheTick() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        long expiresAt = System.currentTimeMillis() - 60_000L;
        activity.licenseJson.put("expiresAt", expiresAt);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("مدة الترخيص انتهت يوم " + MainActivity.formatDate(expiresAt) + ". الخدمات متوقفة لحد ما تجدّد الترخيص من شاشة الترخيص.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(activity.licenseCheckFailed);
        assertTrue(HomeTest.shows(activity, "الترخيص انتهى يوم " + MainActivity.formatDate(expiresAt)));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    // An annual licence's watcher (put in place by the test, as an accepted import does) takes the
    // app's time from the server's answer; the licence screen's button asks for it.
    @Test
    public void appTimeFromTheServer() throws Exception {
        SchoolServer server = AppLauncher.startSchoolServer();
        try {
            MainActivity activity = SchoolChoiceTest.licensedHome();
            activity.networkWatcher = new NetworkWatcher(activity);
            activity.showLicenseScreen();
            HomeTest.tap(activity, "تحديث وقت التطبيق");
            SyncTest.waitFor(() -> "تم تحديث وقت التطبيق".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(Math.abs(activity.currentTrustedTime() - System.currentTimeMillis()) < 60_000L);
        } finally {
            server.stop();
        }
    }
}
