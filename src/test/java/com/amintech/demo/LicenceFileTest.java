/*
 * Exercises the activation request file and the licence-file import. The activation test opens the
 * request itself: it runs ECDH between the issuer's private key and the packet's ephemeral key,
 * hashes the shared secret with SHA-256 into an AES-GCM key, and uses the device field as
 * associated data before reading the signed request inside. The import tests hand bytes to
 * onActivityResult with request code 41 through the shadow content resolver. They assert that
 * nothing is stored, and they return the dialog message. The refusals shown cover size first, then
 * zip shape, then the issuer check, then signature and sealing.
 */
package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.widget.TextView;

import app.school.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStoreStandIn;

// The activation request file and the licence file import, from the home page.
@RunWith(RobolectricTestRunner.class)
public class LicenceFileTest {
    @Before
    public void keyStore() {
        // Installed before each test, so each activity built afterwards finds the key store it
        // uses for its keys.
        AndroidKeyStoreStandIn.install();
    }

    /**
     * P-256 pairs serve as the issuer's keys and as unrelated keys for forged or misdirected
     * files.
     */
    static KeyPair ecKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * Taps through the consent page so each test starts from home.
     */
    static MainActivity home() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeTest.tap(activity, "موافق، ابدأ");
        return activity;
    }

    static String message() {
        return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Form fields are found by tag inside contentLayout; in a tag such as activation/0/name, the
     * number is the school row.
     */
    static void type(MainActivity activity, String tag, String text) {
        ((EditText) activity.contentLayout.findViewWithTag(tag)).setText(text);
    }

    // The preview's "request activation" leads to the form; the request is a zip of one .amin
    // entry sealed for the issuer's encryption key (the build's issuer keys are put in place by
    // the test), which opens to the device-signed request for the typed schools.
    @Test
    public void activationRequestIsASealedAminInAZip() throws Exception {
        MainActivity activity = home();
        KeyPair issuerEncryption = ecKeys();
        // Setting publicKey makes the activity treat an issuer key as present.
        activity.publicKey = ecKeys().getPublic();
        // The request is sealed for this stored public key, and the test keeps the matching
        // private key to open it; commit() writes it at once.
        activity.getStatePrefs().edit().putString("issuerEncryption", CryptoUtils.encodeKey(issuerEncryption.getPublic())).commit();
        HomeTest.tap(activity, "شؤون الطلبة");
        HomeTest.tap(activity, "طلب تفعيل من المطور");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, "activation/name", "أ. سامية فؤاد");
        type(activity, "activation/phone", "01012345678");
        type(activity, "activation/0/name", "مدرسة النصر الابتدائية");
        type(activity, "activation/0/code", "10101");
        type(activity, "activation/0/email", "nasr.primary@moe.edu.eg");
        // Adds the second school row, whose fields carry the activation/1 tags.
        HomeTest.tap(activity, "إضافة مدرسة");
        type(activity, "activation/1/name", "مدرسة الشهيد أحمد حمدي");
        type(activity, "activation/1/code", "20202");
        HomeTest.tap(activity, "إنشاء ملف طلب التفعيل");
        assertEquals("أ. سامية فؤاد - طلب تفعيل.zip", message());

        // The export is a zip whose single entry has the .amin name.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(activity.exportBytes));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("أ. سامية فؤاد - طلب تفعيل.amin", entry.getName());
        String content = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        assertNull(zip.getNextEntry());
        // The school code is absent from the entry's text, which shows the request travels sealed
        // and not in clear.
        assertFalse(content.contains("10101"));
        JSONObject packet = new JSONObject(content);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(issuerEncryption.getPrivate());
        // The ephemeral public key comes as X.509-encoded Base64 without line wraps.
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(packet.getString("ephemeral"), Base64.NO_WRAP))), true);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The AES key is the SHA-256 of the ECDH secret, with a 128-bit GCM tag and the packet's
        // iv.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES"),
                new GCMParameterSpec(128, Base64.decode(packet.getString("iv"), Base64.NO_WRAP)));
        // The device string is bound as associated data, so a changed device field makes doFinal
        // fail.
        aes.updateAAD(packet.getString("device").getBytes(StandardCharsets.UTF_8));
        JSONObject signed = new JSONObject(new String(aes.doFinal(Base64.decode(packet.getString("sealed"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
        // The request is a JSON string nested inside the signed object, so it is parsed a second
        // time.
        JSONObject request = new JSONObject(signed.getString("request"));
        assertEquals(CryptoUtils.encodeKey(activity.keyPair.getPublic()), request.getString("device"));
        // The request names the transport key as encryptionRecipient, so a reply can be sealed for
        // this app.
        assertEquals(CryptoUtils.encodeKey(MainActivity.getTransportKeyPair().getPublic()), request.getString("encryptionRecipient"));
        JSONArray schools = request.getJSONObject("customer").getJSONArray("schools");
        assertEquals(2, schools.length());
        // Schools keep their form order, so the second row's code is at index 1.
        assertEquals("20202", schools.getJSONObject(1).getString("code"));
    }

    // Without the build's issuer keys no request is made.
    @Test
    public void noRequestWithoutIssuerKeys() {
        MainActivity activity = home();
        activity.showMoreMenu("");
        HomeTest.tap(activity, "طلب تفعيل");
        HomeTest.tap(activity, "إنشاء ملف طلب التفعيل");
        // With no issuer keys, the message is shown and exportBytes stays null, so no file is
        // offered.
        assertEquals("ربط جهة الإصدار غير صالح في هذه النسخة. لم ينشأ طلب، ارجع للمطور.", message());
        assertNull(activity.exportBytes);
    }

    // The more menu's "import licence file": the picker (41) hands the chosen file to the import;
    // the refusal is the message shown.
    static String importFile(MainActivity activity, byte[] file) {
        activity.showMoreMenu("");
        HomeTest.tap(activity, "استيراد ملف الترخيص");
        assertEquals(41, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Each call gets its own URI because one test imports several files.
        Uri chosen = Uri.parse("content://documents/licence-" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(chosen, () -> new ByteArrayInputStream(file));
        // onActivityResult is called directly with request code 41, as the picker would answer.
        activity.onActivityResult(41, Activity.RESULT_OK, new Intent().setData(chosen));
        shadowOf(Looper.getMainLooper()).idle();
        // Every refusal is checked to leave both the loaded licence and the stored one empty.
        assertNull(activity.licenseJson);
        assertEquals("", activity.getStatePrefs().getString("license", ""));
        return message();
    }

    /**
     * The arguments alternate entry name and text, so the count must be even; an odd count reads
     * past the array end and throws.
     */
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // The file's size and shape come first; this build has no issuer key, so a file that
    // passes them is refused as unverifiable.
    @Test
    public void sizeAndShapeRefusals() throws Exception {
        MainActivity activity = home();
        // A minimal envelope with the licence as a JSON string and a placeholder signature, used
        // only to get past the shape checks.
        String licence = new JSONObject().put("license", new JSONObject().put("reference", "C-1").toString()).put("signature", "AAAA").toString();
        // 140 × 1024 = 143360 zero bytes are refused on size before any parsing.
        assertEquals("ملف التفعيل أكبر من المسموح", importFile(activity, new byte[140 * 1024]));
        // Two .amin entries are refused even though each is well formed.
        assertEquals("ZIP يجب أن يحتوي على طلب واحد فقط", importFile(activity, zip("a.amin", licence, "b.amin", licence)));
        assertEquals("اختار ZIP به طلب تفعيل .amin واحد فقط", importFile(activity, zip("licence.txt", licence)));
        assertEquals("جهة إصدار هذه النسخة غير متحققة", importFile(activity, zip("licence.amin", licence)));
        // Plain text gets the same message as a well-formed zip, so the issuer check is reached
        // before the content is parsed.
        assertEquals("جهة إصدار هذه النسخة غير متحققة", importFile(activity, "just some text".getBytes(StandardCharsets.UTF_8)));
    }

    // With an issuer key in place (put there by the test): a plain licence, one without the
    // issuer's signature or signed by another key, a sealed file that is not this device's, and
    // a plain file once a sealed one was seen are each refused.
    @Test
    public void signatureAndSealingRefusals() throws Exception {
        MainActivity activity = home();
        // An issuer key is now present, but the test holds no matching private key, so every file
        // here must fail its checks.
        activity.publicKey = ecKeys().getPublic();
        // The payload names this device's key, so only the signature and sealing decide the
        // outcome.
        String payload = new JSONObject().put("reference", "C-1").put("schools", new JSONArray().put("10101"))
                .put("device", CryptoUtils.encodeKey(activity.keyPair.getPublic())).toString();
        // Signed by an unrelated key, so it has the right shape but not the issuer's signature.
        String forged = new JSONObject().put("license", payload).put("signature", CryptoUtils.sign(payload, ecKeys().getPrivate())).toString();
        // The bare payload, with no envelope and so no signature at all.
        assertEquals("ملف الترخيص مش موقّع من جهة الإصدار", importFile(activity, payload.getBytes(StandardCharsets.UTF_8)));
        assertTrue(importFile(activity, zip("licence.amin", forged)).startsWith("توقيع ملف الترخيص غير صحيح"));
        // Sealed for a random key, so this device cannot open it.
        String sealedForOther = CryptoUtils.sealForIssuer(forged, ecKeys().getPublic(), CryptoUtils.encodeKey(activity.publicKey));
        assertTrue(importFile(activity, zip("licence.amin", sealedForOther)).startsWith("ملف الترخيص المشفر مش معمول للجهاز ده"));
        // Once the sealedLicenseSeen flag is set, even a well-shaped plain file is refused.
        activity.getStatePrefs().edit().putBoolean("sealedLicenseSeen", true).commit();
        assertEquals("بعد استيراد ترخيص مشفر، مش هنستبدله بملف قديم غير مشفر", importFile(activity, zip("licence.amin", forged)));
    }
}
