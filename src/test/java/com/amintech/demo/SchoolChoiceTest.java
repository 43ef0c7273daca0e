/*
 * Robolectric tests of choosing the active school on the home screen. licensedHome builds
 * MainActivity, passes the consent screen, puts a two-school licence into licenseJson, rebuilds
 * the main page from it and drains the main looper; the other tests in this package reuse it.
 * spinner finds the school spinner by searching the view tree. The tests check selectedSchool, the
 * "activeSchool" state preference, the page shown, and that a freshly built activity starts on the
 * saved choice.
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SchoolChoiceTest {
    // Home after consent, behind the licence check: the test puts a licence for two schools of the
    // stand-in's data in place.
    static MainActivity licensedHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Consent is accepted first, so the main page can be shown at all.
        HomeTest.tap(activity, "موافق، ابدأ");
        // "schools" holds the licensed codes and "customer.schools" the details; their order gives
        // the spinner positions, so 10101 is position 0 and 20202 is position 1.
        activity.licenseJson = new JSONObject().put("schools", new JSONArray().put("10101").put("20202"))
                .put("customer", new JSONObject().put("schools", new JSONArray()
                        .put(new JSONObject().put("code", "10101").put("name", "مدرسة النصر الابتدائية").put("email", "nasr.primary@moe.edu.eg").put("stage", "1"))
                        .put(new JSONObject().put("code", "20202").put("name", "مدرسة الشهيد أحمد حمدي الإعدادية").put("email", "hamdy.prep@moe.edu.eg").put("stage", "2"))));
        // Called after licenseJson is set, so the page and its spinner are built from this
        // licence.
        activity.showMainPage();
        // Runs the tasks posted to the main thread, so the views exist before the caller inspects
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Spinner spinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        // The instanceof test in the loop condition makes plain views skip the loop and return
        // null. The search is depth-first in child order, so the first Spinner found is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = spinner(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // Picking the second licensed school in the panel's spinner opens its page and keeps it
    // as the active school for the next start.
    @Test
    public void pickLicensedSchool() throws Exception {
        MainActivity activity = licensedHome();
        Spinner spinner = spinner(activity.rootLayout);
        assertEquals(2, spinner.getCount());
        // The selection listener runs only when the looper is drained on the next line.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20202", activity.selectedSchool);
        assertEquals("20202", activity.getStatePrefs().getString("activeSchool", ""));
        assertTrue(HomeTest.shows(activity, "تسجيل دخول الوزارة"));
        // A second activity built from scratch shows that the choice survives a restart, read back
        // from the stored "activeSchool".
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("20202", again.selectedSchool);
    }

    // A school outside the licence is not opened.
    @Test
    public void unlicensedSchoolRefused() throws Exception {
        MainActivity activity = licensedHome();
        // 30303 is not in the licence's "schools" list.
        activity.selectSchool("30303");
        // The selection is still the first licensed school from licensedHome's setup.
        assertEquals("10101", activity.selectedSchool);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(HomeTest.shows(activity, "تسجيل دخول الوزارة"));
    }
}
