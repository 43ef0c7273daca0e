package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.school.ExamUtils;
import app.school.StudentDetails;
import app.school.StudentRecord;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class StudentEditorTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Signed in and synced, on the students' menu.
    static MainActivity synced(SchoolServer server) throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "شؤون الطلبة");
        HomeTest.tap(activity, "مزامنة بيانات الطلبة");
        SyncTest.waitFor(() -> activity.activeSchools.isEmpty());
        return activity;
    }

    // The first shown view whose text starts with prefix.
    static View startingWith(View view, String prefix) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = startingWith(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tapStarting(MainActivity activity, String prefix) {
        View view = startingWith(activity.getWindow().getDecorView(), prefix);
        assertNotNull(prefix, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Picks item index of the list dialog on top.
    static void pick(int index) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // In the editor: picks field (index of the field list), ticks the student, sets the value by
    // text (a text field) or by the first choice's item, then previews and saves.
    static void editAndSave(MainActivity activity, int field, String code, String text, int choice) throws Exception {
        tapStarting(activity, "التعديل: ");
        pick(field);
        tapStarting(activity, StudentJsonName.of(activity, code));
        if (text != null) ((EditText) activity.contentLayout.findViewWithTag("text")).setText(text);
        else {
            tapStarting(activity, "الديانة: ");
            pick(choice);
        }
        HomeTest.tap(activity, "معاينة التعديل");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "جاهز 1 · موقوف 0"));
        HomeTest.tap(activity, "حفظ على الموقع (1)");
        confirm();
        SyncTest.waitFor(() -> HomeTest.shows(activity, "اتحفظ 1 من 1"));
        assertTrue(HomeTest.shows(activity, "✓ " + code + " اتحفظ"));
    }

    // The name a student's box in the editor starts with (from the synced copy).
    static final class StudentJsonName {
        static String of(MainActivity activity, String code) {
            return app.school.StudentJson.fullName(activity.findStudent(SyncTest.SCHOOL, code)) + " • " + code;
        }
    }

    // E4: from the students' menu, change one student's mobile number and then religion, preview
    // and save each: a new read from the site shows both, and so does the synced copy.
    @Test
    public void editorSavesMobileAndReligion() throws Exception {
        MainActivity activity = synced(server);
        HomeTest.tap(activity, "تعديل بيانات التلميذ");
        assertTrue(HomeTest.shows(activity, "الصف: الصف الأول الابتدائي"));
        editAndSave(activity, 4, "1001001", "01122334455", 0);
        activity.showReportMenu(SyncTest.SCHOOL);
        HomeTest.tap(activity, "تعديل بيانات التلميذ");
        editAndSave(activity, 5, "1001001", null, 1);
        JSONObject site = activity.createReportLoader(SyncTest.SCHOOL).fetchRecord(SyncTest.SCHOOL, "1001001");
        assertEquals("01122334455", site.getString("mobileNumber"));
        assertEquals("2", site.getString("religionId"));
        assertEquals("2", activity.findStudent(SyncTest.SCHOOL, "1001001").getString("religionId"));
    }
}
