/*
 * Robolectric tests of the class sheet, run against a local SchoolServer started before each test
 * and stopped after it. openSheet signs in, syncs SyncTest.SCHOOL, waits for the sync to finish,
 * selects the school and starts SheetActivity from the intent the home page fires. Helpers then
 * drive the screen: they tap labelled views, tap grid cells by mapping day and row to pixel
 * positions through LicenseUtils' layout constants, pick dialog items, and read back absence.json.
 * The tests cover absence marks, settings and date input, column editing with undo, and PDF, xlsx
 * and template export and import.
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.school.LicenseUtils;
import app.school.SpreadsheetWriter;
import stubs.PdfDocumentStandIn;
import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class SheetTest {
    /**
     * Replaced in startServer before every test, so each test talks to a fresh server.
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

    // Signed in and synced, the school page's "كشف الفصل" (ActionRunnable 4 -> TaskRunnable 6)
    // opens the sheet for that school.
    SheetActivity openSheet() throws Exception {
        // The sheet lists synced students, so the sync must be finished before the page is opened.
        MainActivity home = SyncTest.signedIn(server);
        home.syncSchool(SyncTest.SCHOOL);
        // activeSchools empties once the school's sync has finished.
        SyncTest.waitFor(() -> home.activeSchools.isEmpty());
        home.selectSchool(SyncTest.SCHOOL);
        HomeTest.tap(home, "كشف الفصل");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SheetActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SheetActivity.class, intent).setup().get();
    }

    /**
     * The label is passed as the assertion message, so a missing view reports which label was
     * sought.
     */
    static void tap(SheetActivity sheet, String label) {
        View view = AppLauncher.find(AppLauncher.screen(sheet), label);
        assertNotNull(label, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds every view of the given type in depth-first order to all, and returns the first.
     * Callers that need all matches pass their own list and read it afterwards. The recursive
     * calls' return values are ignored; only the list matters.
     */
    static <T extends View> T first(View view, Class<T> type, List<T> all) {
        if (type.isInstance(view)) all.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) first(((ViewGroup) view).getChildAt(i), type, all);
        return all.isEmpty() ? null : all.get(0);
    }

    // Taps the grid's cell of a row on the page and a school day, as a finger would.
    static void tapCell(SheetActivity sheet, int row, int day) {
        ImageView grid = first(sheet.scrollView, ImageView.class, new ArrayList<>());
        int k = 0;
        while (LicenseUtils.colSlots[k] != day) k++;
        // The column's centre in drawn-grid units is divided by scaleX and scaled by the view
        // width, turning it into view pixels.
        float x = (LicenseUtils.columnStarts[k] + LicenseUtils.columnEnds[k]) / 2 / LicenseUtils.scaleX * grid.getWidth();
        // (row + 0.5) aims at the middle of the row band below topOffset. For example, row 1 lies
        // at topOffset + 1.5 × rowHeight before scaling to the view height.
        float y = (LicenseUtils.topOffset + (row + 0.5f) * LicenseUtils.rowHeight) / LicenseUtils.scaleY * grid.getHeight();
        // Only a lift event is dispatched; the grid's response to it opens the choice dialog that
        // choose() answers.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem takes the 0-based position in the latest dialog's item list.
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject absenceFile(SheetActivity sheet) throws Exception {
        // The marks are read from files/absence.json, not from memory, so the assertions check
        // what was persisted.
        return new JSONObject(new String(Files.readAllBytes(new File(sheet.getFilesDir(), "absence.json").toPath()), "UTF-8"));
    }

    // The sheet lists the school's synced students; settings are kept, a column is hidden,
    // two cells are marked absent from the grid and one of them is cleared again.
    @Test
    public void opensTheSheetAndMarksAbsences() throws Exception {
        SheetActivity sheet = openSheet();
        int students = SyncTest.codesInData(SyncTest.SCHOOL).size();
        // One listed student for each code in the synced data, with no filter applied.
        assertEquals(students, sheet.shown.size());
        assertTrue(AppLauncher.find(AppLauncher.screen(sheet), "التلاميذ: " + students + " من " + students) != null);
        // The grid shows at one scale both ways: its laid-out shape is the drawn grid's.
        ImageView grid = first(sheet.scrollView, ImageView.class, new ArrayList<>());
        // Width over height must equal scaleX over scaleY within 0.01, so the grid is stretched
        // equally in both directions.
        assertEquals(LicenseUtils.scaleX / LicenseUtils.scaleY, (float) grid.getWidth() / grid.getHeight(), 0.01f);

        tap(sheet, "الإعدادات");
        tap(sheet, "أسبوع 6 أيام");
        assertEquals(java.util.Calendar.FRIDAY, sheet.settings.lastWeekday);
        tap(sheet, "العمود رقم الجلوس: ظاهر");
        // Item 1 of the visibility dialog hides the column, as the label checked next shows.
        choose(1);
        assertTrue(AppLauncher.find(AppLauncher.screen(sheet), "العمود رقم الجلوس: مخفي") != null);
        tap(sheet, "رجوع");
        assertEquals("sheet", sheet.currentPage);

        tapCell(sheet, 0, 0);
        // Item 1 stores the mark "0", as the check below shows.
        choose(1);
        tapCell(sheet, 1, 2);
        choose(1);
        // Two different cells give two keys in the file.
        assertEquals(2, absenceFile(sheet).length());
        tapCell(sheet, 1, 2);
        // Item 0 clears the mark, removing that cell's key.
        choose(0);
        JSONObject kept = absenceFile(sheet);
        assertEquals(1, kept.length());
        // Keys join the student code with two numbers, the last being the school day passed to
        // tapCell.
        assertEquals("0", kept.getString(sheet.shown.get(0).code + "/0/0"));

        // A new start reads back the settings and the marks.
        SheetActivity again = Robolectric.buildActivity(SheetActivity.class).setup().get();
        // This counts the days from firstWeekday to lastWeekday inclusive; the + 7 keeps the
        // difference non-negative. With lastWeekday FRIDAY (6), the count is 6 only if
        // firstWeekday is SUNDAY (1): (6 − 1 + 7) % 7 + 1 = 6.
        assertEquals(6, (again.settings.lastWeekday - again.settings.firstWeekday + 7) % 7 + 1);
        // Holds 1, the item picked earlier to hide the seat-number column.
        assertEquals(1, again.settings.selectedColumns[2]);
        assertEquals(1, again.absences.length());
    }

    // The dates: Arabic digits and slashes read as a date that moves to the first school day; a
    // malformed date is refused and the earlier one stays. The absence choices keep n - 1.
    @Test
    public void normalisesDatesAndMapsAbsenceChoices() throws Exception {
        SheetActivity sheet = openSheet();
        tap(sheet, "الإعدادات");
        List<EditText> fields = new ArrayList<>();
        first(sheet.scrollView, EditText.class, fields);
        // Arabic-Indic digits with slashes; the assertion below expects ISO form, moved forward to
        // a later day taken as the first school day.
        fields.get(0).setText("٢٠٢٦/٩/٢٢");
        fields.get(1).setText("2026-12-31");
        tap(sheet, "حفظ الإعدادات");
        assertEquals("2026-09-27", sheet.settings.semesterStart);
        assertEquals("2026-12-31", sheet.settings.endDate);
        // The normalised value is also what goes into the "sheet-settings" preferences.
        assertEquals("2026-09-27", new JSONObject(sheet.getSharedPreferences("sheet-settings", 0).getString("settings", "{}")).getString("semesterStart"));
        fields.clear();
        // The fields are collected again after saving, so the new text goes into the EditTexts now
        // on screen.
        first(sheet.scrollView, EditText.class, fields);
        // The month and day are out of range, and the end date is a word; each is refused
        // separately, so both earlier values stay.
        fields.get(0).setText("2026-13-45");
        fields.get(1).setText("بكرة");
        tap(sheet, "حفظ الإعدادات");
        assertEquals("2026-09-27", sheet.settings.semesterStart);
        assertEquals("2026-12-31", sheet.settings.endDate);

        tap(sheet, "رجوع");
        String key = sheet.shown.get(0).code + "/0/1";
        tapCell(sheet, 0, 1);
        // Item n stores n − 1: item 2 gives "1" and item 3 gives "2".
        choose(2);
        assertEquals("1", absenceFile(sheet).getString(key));
        tapCell(sheet, 0, 1);
        choose(3);
        assertEquals("2", absenceFile(sheet).getString(key));
        tapCell(sheet, 0, 1);
        choose(0);
        assertFalse(absenceFile(sheet).has(key));
    }

    // The paper: a column's title is changed, another column removed, and the removal undone
    // brings back the columns with their titles.
    @Test
    public void undoesAColumnRemoval() throws Exception {
        SheetActivity sheet = openSheet();
        tap(sheet, "الورقة");
        int columns = sheet.sheetData.columns.size();
        List<EditText> fields = new ArrayList<>();
        first(sheet.scrollView, EditText.class, fields);
        fields.get(4).setText("الجلوس");
        // The third "غيّر العنوان" button, 0-based index 2, applies to column 2.
        tapNth(sheet, "غيّر العنوان", 2);
        assertEquals("الجلوس", sheet.sheetData.columnTitles[2]);
        tapNth(sheet, "شيل العمود", 1);
        assertEquals(columns - 1, sheet.sheetData.columns.size());
        // Removing column 1 shifts the later titles down by one, so the renamed title moves to
        // index 1.
        assertEquals("الجلوس", sheet.sheetData.columnTitles[1]);
        tap(sheet, "تراجع عن شيل العمود");
        assertEquals(columns, sheet.sheetData.columns.size());
        assertEquals("اسم التلميذ", sheet.sheetData.columnTitles[1]);
        assertEquals("الجلوس", sheet.sheetData.columnTitles[2]);
        // The undo button is gone once its one removal has been undone.
        assertTrue(AppLauncher.find(AppLauncher.screen(sheet), "تراجع عن شيل العمود") == null);
    }

    // Taps the n-th (0-based) view with the label.
    static void tapNth(SheetActivity sheet, String label, int n) {
        ArrayList<View> found = new ArrayList<>();
        collect(sheet.scrollView, label, found);
        // found.get(n) throws if fewer than n + 1 views carry the label.
        found.get(n).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void collect(View view, String label, List<View> found) {
        // The match is exact text on any TextView, which includes buttons.
        if (view instanceof android.widget.TextView && label.equals(((android.widget.TextView) view).getText().toString())) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), label, found);
    }

    // The paper as PDF, saved to the exports folder and offered to open or share through the
    // exports provider.
    @Test
    @Config(shadows = PdfDocumentStandIn.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportsThePaperAndSharesIt() throws Exception {
        SheetActivity sheet = openSheet();
        tap(sheet, "الورقة");
        tap(sheet, "تصدير PDF");
        File pdf = new File(new File(sheet.getCacheDir(), "exports"), "كشف-الفصل.pdf");
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets into bytes.
        String pdfText = new String(bytes, "ISO-8859-1");
        assertTrue(pdfText.startsWith("%PDF-1.4"));
        assertTrue(pdfText.contains("/Count 1 "));
        // The page drawn: its image holds the dark lines and text of the table.
        int start = pdfText.indexOf("stream\n", pdfText.indexOf("/DCTDecode")) + 7;
        // The image length runs from there up to "\nendstream".
        Bitmap page = BitmapFactory.decodeByteArray(bytes, start, pdfText.indexOf("\nendstream", start) - start);
        assertEquals(842, page.getWidth());
        int dark = 0;
        // Counts pixels with a red channel below 100 in rows 60 to 199. More than 500 of them
        // means table lines and text were drawn.
        for (int y = 60; y < 200; y++) for (int x = 0; x < 842; x++) if (Color.red(page.getPixel(x, y)) < 100) dark++;
        assertTrue(dark > 500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's neutral button shares the file; the chooser carries the send intent as
        // EXTRA_INTENT.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(sheet).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is a content URI under the exports authority with the encoded file name, not
        // a file path.
        assertEquals(Uri.parse("content://com.amintech.demo.exports/" + Uri.encode("كشف-الفصل.pdf")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/pdf", share.getType());
    }

    // The week's register as xlsx, the template, and the template imported back through the
    // picker (code 71) replacing the sheet's rows.
    @Test
    public void exportsTheSheetAndImportsTheTemplate() throws Exception {
        SheetActivity sheet = openSheet();
        tapCell(sheet, 0, 0);
        // One absence on row 0, day 0 gives the export a mark to check.
        choose(1);
        tap(sheet, "سجل الغياب");
        tap(sheet, "تصدير Excel");
        File folder = new File(sheet.getCacheDir(), "exports");
        List<List<String>> rows = SpreadsheetWriter.readRows(Files.readAllBytes(new File(folder, "سجل-الغياب.xlsx").toPath()));
        // One header row plus one row per listed student.
        assertEquals(sheet.shown.size() + 1, rows.size());
        assertEquals("اسم التلميذ", rows.get(0).get(1));
        assertEquals(sheet.shown.get(0).name, rows.get(1).get(1));
        // The mark made above shows as "غ" in column 3 of the first student's row.
        assertEquals("غ", rows.get(1).get(3));
        tap(sheet, "إغلاق");

        tap(sheet, "نموذج Excel");
        File template = new File(folder, "نموذج-بيانات-التلاميذ.xlsx");
        assertTrue(template.exists());
        tap(sheet, "إغلاق");
        tap(sheet, "استيراد Excel");
        ShadowActivity.IntentForResult picker = shadowOf(sheet).getNextStartedActivityForResult();
        // Request code 71 is how the result below is routed back to the import.
        assertEquals(71, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The exported template file is fed back as the picked document.
        shadowOf(sheet).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(template)));
        shadowOf(Looper.getMainLooper()).idle();
        // The template's own three sample rows replace the synced students.
        assertEquals(3, sheet.shown.size());
        assertEquals("محمد أحمد", sheet.shown.get(0).name);
        assertEquals(2, sheet.shown.get(2).level);
        assertEquals("3", sheet.shown.get(2).lessonName);
        assertTrue(AppLauncher.find(AppLauncher.screen(sheet), "الصف الثاني • فصل 3") != null);
    }
}
