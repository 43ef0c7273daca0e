/*
 * Drives the student editor end to end under Robolectric against a local school server that is
 * started before each test and stopped after it. The static helpers are shared with other tests.
 * synced signs in and syncs, so the students' menu and local copy exist. startingWith and
 * tapStarting find and click views by text prefix, and pick and confirm answer the top dialog.
 * editAndSave chains these through one edit, preview and save, and each helper that clicks idles
 * the main looper before the next step reads the screen.
 */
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

import app.school.SchoolTaskCallback;
import app.school.StudentDetails;
import app.school.StudentEditUtils;
import app.school.StudentExport;
import app.school.StudentImportTask;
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
    /**
     * Replaced by startServer before every test, so each test talks to a fresh server.
     */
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
        // Leaves the page that sign-in ends on for the home page, then opens student affairs and
        // starts its sync.
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "شؤون الطلبة");
        HomeTest.tap(activity, "مزامنة بيانات الطلبة");
        // An empty activeSchools set is taken as the end of the sync; waitFor fails the test if it
        // never empties within its time limit.
        SyncTest.waitFor(() -> activity.activeSchools.isEmpty());
        return activity;
    }

    // The first shown view whose text starts with prefix.
    static View startingWith(View view, String prefix) {
        // A hidden view ends the search for its whole subtree, so text on a page that is not shown
        // cannot match.
        if (!view.isShown()) return null;
        // A match on the view itself wins before any of its children are looked at.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return view;
        if (view instanceof ViewGroup) {
            // Children are walked in order and the first hit is returned, making the search depth
            // first; with no match anywhere the result is null.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = startingWith(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tapStarting(MainActivity activity, String prefix) {
        View view = startingWith(activity.getWindow().getDecorView(), prefix);
        // Fails with the prefix as the message when nothing shown starts with it, before the click
        // could throw on null.
        assertNotNull(prefix, view);
        view.performClick();
        // Runs the work the click posted, so the next screen is in place when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Picks item index of the list dialog on top.
    static void pick(int index) {
        // Acts on whichever dialog was shown last, so the caller must have opened the list dialog
        // just before.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest dialog, which the save confirmation needs.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // In the editor: picks field (index of the field list), ticks the student, sets the value by
    // text (a text field) or by the first choice's item, then previews and saves.
    static void editAndSave(MainActivity activity, int field, String code, String text, int choice) throws Exception {
        // Opens the field list from the button whose text starts with the current field label;
        // field indexes that list, e.g. 4 for the mobile number and 5 for religion in
        // editorSavesMobileAndReligion.
        tapStarting(activity, "التعديل: ");
        pick(field);
        // Ticks the student by its box, found by name and code; the check that follows proves that
        // exactly one student is selected.
        tapStarting(activity, box(activity, code));
        assertTrue(HomeTest.shows(activity, "المختارين: 1"));
        // A non-null text goes into the view tagged text; null means the field is a list, which is
        // answered by picking the choice item.
        if (text != null) ((EditText) activity.contentLayout.findViewWithTag("text")).setText(text);
        else {
            tapStarting(activity, "الديانة: ");
            pick(choice);
        }
        HomeTest.tap(activity, "معاينة التعديل");
        // The preview must report one ready and none stopped before the save button offering one
        // student appears.
        SyncTest.waitFor(() -> HomeTest.shows(activity, "جاهز 1 · موقوف 0"));
        HomeTest.tap(activity, "حفظ على الموقع (1)");
        confirm();
        // Waits for one of one saved, then checks the per-student line for this code.
        SyncTest.waitFor(() -> HomeTest.shows(activity, "اتحفظ 1 من 1"));
        assertTrue(HomeTest.shows(activity, "✓ " + code + " اتحفظ"));
    }

    // The start of a student's box in the editor and the name review: name • code.
    static String box(MainActivity activity, String code) {
        // Must match the text the editor builds for a student's box, because tapStarting looks it
        // up by prefix: the full name, a bullet, then e.g. 1001001.
        return app.school.StudentJson.fullName(activity.findStudent(SyncTest.SCHOOL, code)) + " • " + code;
    }

    // From the students' menu, change one student's mobile number and then religion, preview
    // and save each: a new read from the site shows both, and so does the synced copy.
    @Test
    public void editorSavesMobileAndReligion() throws Exception {
        MainActivity activity = synced(server);
        HomeTest.tap(activity, "تعديل بيانات التلميذ");
        assertTrue(HomeTest.shows(activity, "الصف: الصف الأول الابتدائي"));
        // Mobile first: field 4 with a typed number; the choice argument is unused when text is
        // given.
        editAndSave(activity, 4, "1001001", "01122334455", 0);
        // Back to the students' menu, so the editor opens afresh for the second edit.
        activity.showReportMenu(SyncTest.SCHOOL);
        HomeTest.tap(activity, "تعديل بيانات التلميذ");
        // Religion next: field 5, list item 1, which the assertions below read back as religionId
        // 2.
        editAndSave(activity, 5, "1001001", null, 1);
        // Reads the record from the site through a new client rather than from the screen, so both
        // edits are checked where they were saved.
        JSONObject site = activity.createApiClient(SyncTest.SCHOOL).fetchRecord(SyncTest.SCHOOL, "1001001");
        assertEquals("01122334455", site.getString("mobileNumber"));
        assertEquals("2", site.getString("religionId"));
        // The synced copy must hold the new religion too, so a save also updates the local data.
        assertEquals("2", activity.findStudent(SyncTest.SCHOOL, "1001001").getString("religionId"));
    }

    // The import's checks: a header not of the export is refused with the app's message, more
    // than 50 rows are refused, and each bad row is reported while the good one goes on to the
    // preview; the save takes 50 students a batch; a class takes at most 50.
    @Test
    public void importChecksBatchesAndSeatCap() throws Exception {
        MainActivity activity = synced(server);
        // The same three codes are passed to every import below.
        ArrayList<String> codes = new ArrayList<>(java.util.Arrays.asList("1001001", "1001003", "1001005"));
        java.util.LinkedHashMap<String, String> levels = activity.createApiClient(SyncTest.SCHOOL).levelNames(SyncTest.SCHOOL);
        JSONObject first = activity.createApiClient(SyncTest.SCHOOL).fetchStudent(SyncTest.SCHOOL, "1001001");
        JSONObject third = activity.createApiClient(SyncTest.SCHOOL).fetchStudent(SyncTest.SCHOOL, "1001003");
        ArrayList<java.util.List<String>> rows = new ArrayList<>();
        // A two-column header unlike the export's; the task refuses the whole file, showing the
        // read-incomplete heading and the header message.
        rows.add(java.util.Arrays.asList("كود الطالب", "الاسم"));
        rows.add(StudentExport.rowValues(first, levels));
        activity.startBackgroundTask("قراءة ملف التعديل", new StudentImportTask(activity, SyncTest.SCHOOL, codes, rows, 0), new SchoolTaskCallback(activity, SyncTest.SCHOOL, 13));
        // The refusal arrives as a dialog, so its appearance ends the wait.
        SyncTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(HomeTest.shows(activity, "لم تكتمل القراءة"));
        assertEquals("عناوين الأعمدة مش زي ملف التصدير. ما نستوردش.", message());
        rows.set(0, StudentExport.exportHeaders);
        // With the export header back and 51 more copies there are 52 data rows, which is over the
        // 50-row limit.
        for (int i = 0; i < 51; i++) rows.add(StudentExport.rowValues(first, levels));
        assertEquals("الحد 50 صف في الدفعة", importError(activity, codes, rows));
        // Leaves only the header and the first student's row for the row checks.
        rows.subList(2, rows.size()).clear();
        ArrayList<String> mobile = new ArrayList<>(rows.get(1));
        // Changes index 5 of the first row so it has an edit to preview; the same changed row is
        // added again below as the duplicate.
        mobile.set(5, "01099998888");
        rows.set(1, mobile);
        ArrayList<String> badCode = new ArrayList<>(mobile);
        // The same row with a code that is not all digits, reported as invalid.
        badCode.set(0, "42a");
        rows.add(badCode);
        rows.add(mobile);
        ArrayList<String> stale = new ArrayList<>(StudentExport.rowValues(third, levels));
        // Overwrites index 13 of the third student's row; the expected warning for it is the one
        // for a record changed on the site after export.
        stale.set(13, "0000000000000000");
        rows.add(stale);
        ArrayList<String> classOnly = new ArrayList<>(StudentExport.rowValues(activity.createApiClient(SyncTest.SCHOOL).fetchStudent(SyncTest.SCHOOL, "1001005"), levels));
        // Index 9 is emptied while index 8 takes another grade, which is refused because the two
        // must change together.
        classOnly.set(9, "");
        classOnly.set(8, "الصف الثاني الابتدائي");
        rows.add(classOnly);
        // Clears the earlier dialog so that what follows comes from this import only.
        ShadowDialog.reset();
        activity.startBackgroundTask("قراءة ملف التعديل", new StudentImportTask(activity, SyncTest.SCHOOL, codes, rows, 0), new SchoolTaskCallback(activity, SyncTest.SCHOOL, 13));
        // Of five data rows only the first edited one is ready; the invalid code, the repeat of
        // 1001001, the changed record and the half-changed class are the four skipped.
        SyncTest.waitFor(() -> HomeTest.shows(activity, "جاهز 1 · موقوف 0 · متخطى من الملف 4"));
        assertTrue(HomeTest.shows(activity, "⚠ 42a: كود غير صالح"));
        assertTrue(HomeTest.shows(activity, "⚠ 1001001: كود مكرر"));
        assertTrue(HomeTest.shows(activity, "⚠ 1001003: السجل اتغير في الموقع بعد التصدير"));
        assertTrue(HomeTest.shows(activity, "⚠ 1001005: الصف والفصل لازم يتغيروا مع بعض"));
        ArrayList<StudentRecord> many = new ArrayList<>();
        // Sixty bare records, each with an empty source object, are all the save confirmation is
        // given to count.
        for (int i = 0; i < 60; i++) {
            StudentRecord record = new StudentRecord();
            record.details = new StudentDetails();
            record.details.source = new JSONObject();
            many.add(record);
        }
        activity.showSaveConfirmation(SyncTest.SCHOOL, many);
        // Sixty records split as 50 now and 10 in the next batch.
        assertEquals("هيتحفظ 50 تلميذ على موقع الوزارة، والباقي 10 في الدفعة التالية.", message());
        assertEquals("", StudentEditUtils.slotMessage(49, false));
        // With 50 seats taken another student would make 51 of 50, so the move is refused; 49
        // gives no message, and a true second argument gives none at 50 either.
        assertEquals("الفصل هيبقى 51 من 50، النقل اتمنع", StudentEditUtils.slotMessage(50, false));
        assertEquals("", StudentEditUtils.slotMessage(50, true));
    }

    static String message() {
        // Reads the body text of the latest dialog; it throws if no dialog has been shown since
        // the last reset.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String importError(MainActivity activity, ArrayList<String> codes, ArrayList<java.util.List<String>> rows) throws Exception {
        // Forgets the previous dialog so the wait below ends only on this import's own dialog.
        ShadowDialog.reset();
        activity.startBackgroundTask("قراءة ملف التعديل", new StudentImportTask(activity, SyncTest.SCHOOL, codes, rows, 0), new SchoolTaskCallback(activity, SyncTest.SCHOOL, 13));
        SyncTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return message();
    }
}
