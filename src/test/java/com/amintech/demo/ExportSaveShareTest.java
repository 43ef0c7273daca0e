/*
 * Drives MainActivity's export result through its dialog under Robolectric and checks three
 * outcomes: saving to a place picked with the create-document picker, sharing through the app's
 * exports content provider, and a save that fails. handleExportResult shows a dialog whose message
 * is the file name, and a button click then starts the picker or the share chooser. The picker's
 * answer is played back with receiveResult. A stream registered on the shadow content resolver
 * captures what the activity writes. FormsTest reuses save, which lets that dialog flow stand for
 * any export.
 */
package com.amintech.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportSaveShareTest {
    /**
     * The workbook MIME type, which the save picker must carry as its type.
     */
    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    // Every export hands its bytes to handleExportResult; the export dialog's buttons do the rest.
    static MainActivity exported(byte[] data, String name, String mime, int button) {
        // setup() runs the activity through create, start and resume, so a dialog can be shown on
        // its window.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.handleExportResult(data, name, mime);
        // Runs the main looper's pending work so the dialog is showing before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Names ending in .pdf show as given, and all others gain .xlsx; for example "report" is
        // expected to show as "report.xlsx".
        assertEquals(name.endsWith(".pdf") ? name : name + ".xlsx", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Lets the click's posted work run, such as starting the picker or chooser, before the
        // caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // The export dialog's save to a picked place; the message it ends with.
    static String save(MainActivity activity) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started picker request is taken so that the result below answers that same request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // nanoTime gives each call its own URI, so streams registered by an earlier save in the
        // same test are not reused.
        Uri place = Uri.parse("content://documents.test/document/" + System.nanoTime());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(place, written);
        // The supplier is called at each open and returns whatever has been written so far, so a
        // read-back after the write sees the saved bytes.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(place, () -> new ByteArrayInputStream(written.toByteArray()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(place));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text is returned whole; FormsTest compares it with and without the count
        // suffix.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * After a failed save the activity reports through a dialog, not a toast, so this reads the
     * latest dialog's message.
     */
    static String errorShown() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Save: the document picker (42) is asked for a place under the export's name; the chosen
    // place gets the bytes, read back and checked, and the kept export is dropped.
    @Test
    public void saveWritesTheExportWhereTheUserPicks() throws Exception {
        // The bytes need not form a real workbook, because the test compares them byte for byte.
        byte[] data = "PK workbook bytes".getBytes(StandardCharsets.UTF_8);
        MainActivity activity = exported(data, "استمارة الاحصاء - مدرسة النصر - 10101", XLSX, DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals(XLSX, picker.getType());
        assertEquals("استمارة الاحصاء - مدرسة النصر - 10101.xlsx", picker.getStringExtra(Intent.EXTRA_TITLE));
        // The picked place, as the document provider gives it.
        Uri place = Uri.parse("content://documents.test/document/picked.xlsx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(place, written);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(place, () -> new ByteArrayInputStream(written.toByteArray()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(place));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(data, written.toByteArray());
        assertEquals("الملف اتحفظ", ShadowToast.getTextOfLatestToast());
        // Both nulls show that, after a successful save, the in-memory export and the data file
        // behind it are cleared.
        assertNull(activity.exportBytes);
        assertNull(activity.readDataFile());
    }

    // Share: the chooser sends a content URI of the app's exports provider, which serves the
    // export's bytes under its name.
    @Test
    public void shareSendsTheExportThroughTheExportsProvider() throws Exception {
        byte[] data = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        // The neutral button is the share path, and the .pdf name is shown unchanged.
        MainActivity activity = exported(data, "Acme-r-10101.pdf", "application/pdf", DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.amintech.demo.exports", uri.getAuthority());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI's last segment names the file under cacheDir/exports, and that file must hold
        // the exact export bytes.
        assertArrayEquals(data, Files.readAllBytes(new File(new File(activity.getCacheDir(), "exports"), uri.getLastPathSegment()).toPath()));
        assertEquals("application/pdf", activity.getContentResolver().getType(uri));
        // The provider's query answers with OpenableColumns, giving the export's display name and
        // its byte count.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Acme-r-10101.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(data.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    // A place that does not open ends in the app's message, and the export is then gone: a second
    // pick asks for a new export.
    @Test
    public void failedSaveShowsMessageAndNeedsNewExport() throws Exception {
        MainActivity activity = exported(new byte[]{1, 2, 3}, "ملف", XLSX, DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No stream is registered for this URI, so opening it fails and the save takes its error
        // path.
        Uri nowhere = Uri.parse("content://documents.test/document/gone.xlsx");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(nowhere));
        // Compared with saveResultMessage(2) so the expected text comes from the activity itself.
        assertEquals(MainActivity.saveResultMessage(2), errorShown());
        // The same picker request is answered again; the first failure has already dropped the
        // export, so this answer gets the start-again message.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(nowhere));
        assertEquals("بيانات التصدير انتهت بعد إعادة فتح التطبيق. ابدأ التصدير من جديد.", errorShown());
    }
}
