/*
 * Robolectric tests of the school-coordinates screen. The first test reaches the screen from a
 * licensed home page and checks that the intent carries the chosen school. It then grants the
 * fine-location permission, feeds a GPS fix to the shadow LocationManager and confirms the save
 * dialog. The point is stored per school code in the "school-coordinates-local" preferences. The
 * second test builds the screen from a hand-made intent without the permission and checks that
 * nothing is stored.
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SchoolCoordinatesTest {
    // From a school's page the coordinates screen opens on that school; the device's location
    // (Robolectric's location shadow) is taken, confirmed and kept in "school-coordinates-local".
    @Test
    public void savesTheDeviceLocationForTheChosenSchool() throws Exception {
        MainActivity home = SchoolChoiceTest.licensedHome();
        // Position 1 is school 20202, so the coordinates screen should open on that school.
        SchoolChoiceTest.spinner(home.rootLayout).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        HomeTest.tap(home, "إحداثيات المدارس");
        // Tapping the button only queues the intent; the test starts the screen itself from it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SchoolCoordinatesActivity.class.getName(), intent.getComponent().getClassName());
        SchoolCoordinatesActivity screen = Robolectric.buildActivity(SchoolCoordinatesActivity.class, intent).setup().get();
        // The index comes from the school passed in the intent, so it matches the spinner position
        // picked on the home page.
        assertEquals(1, screen.selectedIndex);
        assertEquals("مفيش نقطة محفوظة للمدرسة دي لسه.", screen.entryView.getText().toString());

        // The permission has to be granted before the click; without it the screen shows the
        // request message checked in the other test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.0561);
        here.setLongitude(31.3301);
        here.setAccuracy(12f);
        here.setTime(System.currentTimeMillis());
        // The shadow makes this fix the provider's current location, which the screen reads when
        // the button is clicked.
        shadowOf((LocationManager) screen.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        AppLauncher.find(screen.getWindow().getDecorView(), "خد الموقع الحالي واحفظه").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving waits on a confirmation dialog; only its positive button stores the point.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The entry is stored as JSON under the school code. The "{}" default has no latitude key,
        // so getDouble would throw and the test would fail if nothing had been saved.
        JSONObject saved = new JSONObject(screen.getSharedPreferences("school-coordinates-local", 0).getString("20202", "{}"));
        // A 1e-9 tolerance means the coordinates must be kept at full precision, not rounded for
        // display.
        assertEquals(30.0561, saved.getDouble("latitude"), 1e-9);
        assertEquals(31.3301, saved.getDouble("longitude"), 1e-9);
        assertEquals("حفظت على الجهاز فقط. لم يتم إرسال أي بيانات.", screen.statusView.getText().toString());
        assertTrue(screen.entryView.getText().toString().contains("خط العرض 30.0561"));
        // Another school on the spinner shows its own (empty) entry and the plain note again.
        ((Spinner) SchoolChoiceTest.spinner(screen.getWindow().getDecorView())).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("مفيش نقطة محفوظة للمدرسة دي لسه.", screen.entryView.getText().toString());
        assertEquals("النقطة بتتحفظ على الجهاز بس.", screen.statusView.getText().toString());
    }

    // Without the location permission nothing is taken or saved; the user is asked for it.
    @Test
    public void withoutPermissionNothingIsSaved() throws Exception {
        // Built directly with the two extras the screen reads: "schools" as a JSON array string
        // and "selected" as a code. This skips home and licence setup and lists a single school.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchoolCoordinatesActivity.class)
                .putExtra("schools", "[{\"code\":\"10101\",\"name\":\"مدرسة النصر الابتدائية\"}]").putExtra("selected", "10101");
        SchoolCoordinatesActivity screen = Robolectric.buildActivity(SchoolCoordinatesActivity.class, intent).setup().get();
        AppLauncher.find(screen.getWindow().getDecorView(), "خد الموقع الحالي واحفظه").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("محتاج إذن الموقع. اسمح بيه ودوس تاني.", screen.statusView.getText().toString());
        // getAll being empty means no key was written for any school.
        assertTrue(screen.getSharedPreferences("school-coordinates-local", 0).getAll().isEmpty());
    }
}
