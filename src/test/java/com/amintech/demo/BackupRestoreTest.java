/*
 * Builds encrypted backups in the format the restore reads, feeds them in as the file picked for
 * request 44, and then drives the password dialog that follows. A second path grants a
 * document-tree folder for request 45. pick() hands the file over through Robolectric's content
 * resolver and returns the dialog that opens. enter() types into that dialog and returns the
 * message that results, so each enter() call follows its own pick().
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

// Restoring an encrypted backup (picker 44 -> ImportTask 0 and its password dialog) and
// granting an export folder (picker 45 -> ImportTask's folder mode).
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Seventeen letters and digits, so it passes the twelve-character letters-and-digits rule that
     * "short1" fails.
     */
    static final String PASSWORD = "Madrasa2026Backup";

    // A backup as the restore reads it: the state entries sealed under the password.
    static byte[] backup(JSONObject state, String password) throws Exception {
        // Each call draws a fresh random salt and IV, so two backups of the same state never share
        // bytes; the 12-byte IV is the usual GCM size.
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        // PBKDF2-HMAC-SHA256 with 120000 rounds gives a 256-bit key for AES. A different password
        // gives a different key, so the 128-bit GCM tag check fails on restore.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 120000, 256)).getEncoded();
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The sealed text is {"prefs":{"school-state-v1": state}}, so each top-level key of state
        // becomes one restored setting. Two keys give the "2 إعداد" count.
        byte[] data = aes.doFinal(new JSONObject().put("prefs", new JSONObject().put("school-state-v1", state)).toString().getBytes(StandardCharsets.UTF_8));
        // The envelope is the format tag plus the salt, IV and ciphertext in unwrapped Base64. A
        // JSON file without this tag is refused as not a backup.
        return new JSONObject().put("format", "school-backup-v1").put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP)).put("data", Base64.encodeToString(data, Base64.NO_WRAP)).toString().getBytes(StandardCharsets.UTF_8);
    }

    // The more menu's restore: the picked file, then its password dialog.
    static AlertDialog pick(MainActivity activity, byte[] file) {
        activity.showMoreMenu("");
        HomeTest.tap(activity, "استعادة نسخة احتياطية مشفرة");
        // Reading the started intent also takes it off the shadow's queue, so later picks see only
        // their own.
        assertEquals(44, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // nanoTime keeps each URI unique, so several picks in one test never reuse a registered
        // stream.
        Uri chosen = Uri.parse("content://documents/backup-" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(chosen, () -> new ByteArrayInputStream(file));
        activity.onActivityResult(44, Activity.RESULT_OK, new Intent().setData(chosen));
        // Running the queued main-looper work lets the file be read and its dialog shown before
        // the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String enter(AlertDialog dialog, String password) {
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the message of whichever dialog is newest after the press, which is the result
        // dialog when the password is accepted or rejected.
        return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static MainActivity home() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gets past the first-run screen so the home buttons exist.
        HomeTest.tap(activity, "موافق، ابدأ");
        return activity;
    }

    // The right password restores the kept form (over a draft from before) and school names.
    @Test
    public void restoreWithTheRightPassword() throws Exception {
        MainActivity activity = home();
        HomeTest.tap(activity, "التقارير PDF");
        HomeTest.tap(activity, "طلب تفعيل");
        HomeTest.tap(activity, "إضافة مدرسة");
        // The draft is stored as a JSON string, not an object, as the app keeps it under
        // activationDraft.
        JSONObject state = new JSONObject().put("activationDraft", "{\"name\":\"أ. سامية فؤاد\",\"schools\":[{\"name\":\"مدرسة النصر\",\"code\":\"10101\"}]}")
                .put("schoolMetadata/10101", "{\"schoolName\":\"مدرسة النصر الابتدائية\"}");
        AlertDialog dialog = pick(activity, backup(state, PASSWORD));
        // Two state keys give two restored settings.
        assertEquals("اتسترجعت النسخة الاحتياطية: 2 إعداد", enter(dialog, PASSWORD));
        assertEquals("مدرسة النصر الابتدائية", activity.getSchoolDisplayName("10101"));
        HomeTest.tap(activity, "التقارير PDF");
        HomeTest.tap(activity, "طلب تفعيل");
        assertEquals("أ. سامية فؤاد", ((EditText) activity.contentLayout.findViewWithTag("activation/name")).getText().toString());
        // No dialog stays open once the restore is done.
        assertEquals(0, activity.openDialogs);
    }

    // The password rules: a weak password is refused and the dialog stays; a wrong one, another
    // file or an oversized one changes nothing.
    @Test
    public void passwordRulesAndRefusals() throws Exception {
        MainActivity activity = home();
        AlertDialog dialog = pick(activity, backup(new JSONObject().put("activeSchool", "10101"), PASSWORD));
        assertEquals("كلمة المرور لازم تكون 12 حرفًا على الأقل، وفيها حروف وأرقام", enter(dialog, "short1"));
        assertTrue(dialog.isShowing());
        assertEquals("كلمة المرور غلط أو الملف اتعدّل. مفيش حاجة اتغيرت", enter(dialog, "Another2026Password"));
        assertEquals("", activity.getStatePrefs().getString("activeSchool", ""));
        assertEquals("الملف ده مش نسخة احتياطية مشفرة من التطبيق", enter(pick(activity, "{\"license\":1}".getBytes(StandardCharsets.UTF_8)), PASSWORD));
        // 70000 zero bytes are over the size limit, so the refusal shows at once with no password
        // dialog; its message is read directly.
        pick(activity, new byte[70000]);
        assertEquals("حجم النسخة المشفرة أكبر من المسموح",
                ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    // A school's export folder picked in the document tree is kept for the school and shown.
    @Test
    public void grantAnExportFolder() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        activity.showMoreMenu(activity.selectedSchool);
        HomeTest.tap(activity, "مجلدات التصدير");
        HomeTest.tap(activity, "اختيار مجلد ملفات Excel");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(45, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AExports");
        activity.onActivityResult(45, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        // The folder is kept per school under folder/excel/<school code>.
        assertEquals(tree.toString(), activity.getPrefs().getString("folder/excel/" + activity.selectedSchool, ""));
        // The page shows the tree's decoded document id, so %3A in the URI appears as a colon.
        assertTrue(HomeTest.shows(activity, "primary:Exports"));
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
    }
}
