/*
 * Robolectric tests of the school accounts page, where a typed password is saved encrypted in the
 * LicenseUtils prefs under the school code and filled back when the page is rebuilt. Each test
 * reaches a licensed home through SchoolChoiceTest, types into a field found by its tag, saves,
 * then reads the prefs directly to check the stored blob. The second test copies a blob under
 * another school to show it does not decrypt there, then checks that forgetting a school removes
 * its entry.
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import app.school.LicenseUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    @Before
    public void keyStore() {
        // Runs before every test so the encryption behind the accounts page has the key store that
        // AndroidKeyStoreStandIn provides.
        AndroidKeyStoreStandIn.install();
    }

    /**
     * The field is looked up by the tag "password/" plus the school code; if the page shows no
     * such field this returns null and the caller's setText fails.
     */
    static EditText field(MainActivity activity, String school) {
        return (EditText) activity.contentLayout.findViewWithTag("password/" + school);
    }

    // The school accounts page saves the typed password encrypted and fills it back; the
    // stored value holds no plain password.
    @Test
    public void savePasswordEncryptedAndFillBack() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        activity.showMoreMenu(activity.selectedSchool);
        HomeTest.tap(activity, "حسابات المدارس");
        field(activity, "10101").setText("Nasr-2026-pass");
        HomeTest.tap(activity, "حفظ كلمة المرور");
        // The blob is stored under the bare school code and must be JSON with an "iv" field.
        String stored = LicenseUtils.getPrefs(activity).getString("10101", "");
        assertFalse(stored.contains("Nasr-2026-pass"));
        assertTrue(new JSONObject(stored).has("iv"));
        // Leaving and reopening the page rebuilds the fields, so the filled value can only come
        // from decrypting the stored blob.
        activity.showMainPage();
        activity.showSchoolAccounts();
        assertEquals("Nasr-2026-pass", field(activity, "10101").getText().toString());
        assertEquals("", field(activity, "20202").getText().toString());
    }

    // A blob moved under another school does not open there (the school is bound in), and
    // forgetting a school drops its saved password.
    @Test
    public void passwordBoundToSchoolAndForgotten() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        activity.showSchoolAccounts();
        field(activity, "10101").setText("Nasr-2026-pass");
        HomeTest.tap(activity, "حفظ كلمة المرور");
        String blob = LicenseUtils.getPrefs(activity).getString("10101", "");
        // With 10101's blob under 20202 and autofill on for 20202, the page tries to decrypt it
        // for 20202; the empty field shows the school is part of the key.
        LicenseUtils.getPrefs(activity).edit().putString("20202", blob).commit();
        activity.getStatePrefs().edit().putBoolean("autofill/20202", true).commit();
        activity.showSchoolAccounts();
        assertEquals("", field(activity, "20202").getText().toString());
        HomeTest.tap(activity, "انسى المدرسة");
        assertFalse(LicenseUtils.getPrefs(activity).contains("10101"));
    }
}
