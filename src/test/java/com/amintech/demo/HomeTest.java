/*
 * Checks the first-run consent, the four-button home page, and the preview page that unlicensed
 * services open. tap and shows, which the other test classes also use, look a view up by its label
 * through AppLauncher.find on the decor view. tap also drains the main looper, so each step sees
 * the screen its click produced.
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.school.CrashLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Index 0 marks being back home; indexes 1 and 2 are the services checked for the preview.
     */
    static final String[] SERVICES = {"تحقق وابدأ", "شؤون الطلبة", "الغياب الأسبوعي", "التقارير PDF"};

    static void tap(MainActivity activity, String label) {
        View view = AppLauncher.find(activity.getWindow().getDecorView(), label);
        // Passing the label as the message makes a failing run name the view that is missing.
        assertNotNull(label, view);
        view.performClick();
        // Runs the click's posted work so the next lookup sees the new screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shows(MainActivity activity, String label) {
        return AppLauncher.find(activity.getWindow().getDecorView(), label) != null;
    }

    // The first run asks for consent, then the home page shows the four service buttons.
    @Test
    public void firstRunRecordsConsentThenShowsHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the activity installs CrashLogger as the default uncaught-exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger);
        assertTrue(shows(activity, "موافق، ابدأ"));
        tap(activity, "موافق، ابدأ");
        for (String label : SERVICES) assertTrue(label, shows(activity, label));
        // The consent is kept: a second start goes straight home.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shows(again, SERVICES[1]));
        // Consent alone stores no licence, so licenseJson stays null.
        assertNull(activity.licenseJson);
    }

    // Without a licence each service button opens its preview page with the activation buttons.
    @Test
    public void unlicensedServiceOpensPreviewPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "موافق، ابدأ");
        for (String service : new String[]{SERVICES[1], SERVICES[2]}) {
            tap(activity, service);
            assertTrue(shows(activity, "طلب تفعيل من المطور"));
            assertTrue(shows(activity, "عندي ترخيص، استيراد ملف الترخيص"));
            tap(activity, "رجوع للرئيسية");
            assertTrue(shows(activity, SERVICES[0]));
        }
        tap(activity, SERVICES[1]);
        tap(activity, "عندي ترخيص، استيراد ملف الترخيص");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // 41 is the same request code that LicenceFileTest.importFile expects for the licence
        // picker.
        assertEquals(41, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    }
}
