/*
 * Checks the round trip from the editor's spreadsheet export back through its import and save,
 * against a local school server started and stopped for each test. The test edits the exported
 * rows in memory and writes them to a file. It hands that file to the import as the picker's
 * result, then checks the preview counts and the values read back from the site.
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import app.school.SpreadsheetWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class StudentExcelTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // The editor exports the first grade's students for editing; two cells are changed in the
    // sheet, which is picked again through the editor's import; the preview shows the changes and
    // the save puts them on the site.
    @Test
    public void exportEditImportSave() throws Exception {
        MainActivity activity = StudentEditorTest.synced(server);
        HomeTest.tap(activity, "تعديل بيانات التلميذ");
        // Selects every shown student, so the export holds all of them.
        HomeTest.tap(activity, "تحديد الكل");
        HomeTest.tap(activity, "تصدير Excel للتعديل");
        SyncTest.waitFor(() -> activity.readDataFile() != null);
        ArrayList<List<String>> rows = SpreadsheetWriter.readRows(activity.readDataFile());
        // A header row plus six students; the loop below skips the header by starting at index 1.
        assertEquals(7, rows.size());
        for (int r = 1; r < rows.size(); r++) {
            ArrayList<String> row = new ArrayList<>(rows.get(r));
            // Index 5 takes a new mobile number and index 3 a new address; the final assertions
            // read them back as mobileNumber and address.
            if (row.get(0).equals("1001001")) row.set(5, "01099998888");
            if (row.get(0).equals("1001003")) row.set(3, "12 شارع النصر");
            rows.set(r, row);
        }
        java.io.File sheet = new java.io.File(activity.getFilesDir(), "edited.xlsx");
        java.nio.file.Files.write(sheet.toPath(), SpreadsheetWriter.writeRows(rows));
        HomeTest.tap(activity, "استيراد Excel");
        // Answers the file picker that the import started with the edited sheet's file URI.
        android.content.Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(sheet)));
        // Two changed rows are ready, and the other four, left unchanged, are counted as skipped
        // from the file.
        SyncTest.waitFor(() -> HomeTest.shows(activity, "جاهز 2 · موقوف 0 · متخطى من الملف 4"));
        assertNotNull(StudentEditorTest.startingWith(activity.getWindow().getDecorView(), "الموبايل: "));
        // The save button carries the count of ready rows.
        HomeTest.tap(activity, "حفظ على الموقع (2)");
        StudentEditorTest.confirm();
        SyncTest.waitFor(() -> HomeTest.shows(activity, "اتحفظ 2 من 2"));
        JSONObject first = activity.createApiClient(SyncTest.SCHOOL).fetchRecord(SyncTest.SCHOOL, "1001001");
        assertEquals("01099998888", first.getString("mobileNumber"));
        assertEquals("12 شارع النصر", activity.createApiClient(SyncTest.SCHOOL).fetchRecord(SyncTest.SCHOOL, "1001003").getString("address"));
    }
}
