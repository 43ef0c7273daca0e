/*
 * Finishes file-picker and report work for the main activity. run() treats payload as the picker
 * Intent and, by mode, either writes pending export bytes to the chosen Uri or imports and
 * validates an activation license. accept() treats payload as the school a PDF report was made for
 * and value as its bytes. Both read and update shared MainActivity fields such as exportBytes,
 * licenseJson and activationImportMode, so run() relies on those fields still holding what was set
 * before the picker opened.
 */
package app.school;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.amintech.demo.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

// يحفظ بيانات التصدير في الملف المختار، أو يستورد ملف التفعيل، أو يحفظ تقرير PDF
public final class ExportTask4 implements ResultCallback, ResultConsumer {
    public final MainActivity activity;
    /**
     * Holds an Intent when run() is used and a school name String when accept() is used; the wrong
     * pairing fails with a ClassCastException.
     */
    public final Object payload;
    /**
     * In run() this is the picker code (42, 46, 48 or 41); in accept() it is the row index into
     * SchoolApiClient.reportTypes.
     */
    public final int mode;

    @Override
    public void run() throws Exception {
        Intent intent = (Intent) payload;
        MainActivity activity = this.activity;
        Uri uri = intent.getData();
        switch (mode) {
            case 42:
                // Falls back to the data file when exportBytes is null, for example after the app
                // was reopened; null from both means the export must be started again.
                byte[] data = activity.exportBytes != null ? activity.exportBytes : activity.readDataFile();
                if (data == null) throw new Exception("بيانات التصدير انتهت بعد إعادة فتح التطبيق. ابدأ التصدير من جديد.");
                int result = activity.writeVerifiedToUri(uri, data);
                // Pending data is discarded before the result is inspected, so even a failed save
                // needs a fresh export.
                activity.exportBytes = null;
                activity.clearStashedExport();
                if (result == 0) {
                    // With 30 students in 2 sheets, the counts are appended to the base message;
                    // with exportRowCount 0, or for a file other than the counted register, only
                    // the base message is shown.
                    String msg = "الملف اتحفظ" + (activity.exportRowCount > 0 && data == activity.countedExport ? " — " + activity.exportRowCount + " تلميذ في " + activity.exportSheetCount + " ورقة" : "");
                    activity.runOnUiThread(new ActionRunnable(activity, msg, 2));
                } else if (result == 1) {
                    // Result 1 is not an error here; it hands action 2 to the UI thread instead of
                    // a message.
                    activity.runOnUiThread(new ActivityActionTask(activity, 2));
                } else {
                    // Any other code becomes an exception whose text comes from saveResultMessage.
                    throw new Exception(MainActivity.saveResultMessage(result));
                }
                return;
            case 46:
            case 48:
                if (activity.exportBytes == null) throw new Exception("بيانات التصدير انتهت؛ ابدأ التصدير من جديد");
                // Mode "wt" asks the provider to truncate the target, so a shorter export does not
                // leave bytes of an older file behind.
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("تعذر فتح مكان الحفظ");
                    out.write(activity.exportBytes);
                }
                // exportBytes is cleared only after a successful write; if opening or writing
                // throws, the bytes stay for another attempt.
                activity.exportBytes = null;
                Toast.makeText(activity, "تم حفظ الملف", Toast.LENGTH_LONG).show();
                // Mode 46 also opens a page with a card about the key provider; mode 48 only shows
                // the toast.
                if (mode == 46) {
                    activity.showPage("حماية مولّد التراخيص");
                    activity.addCard("تعذر فتح موفّر المفاتيح",
                        "لم يتم تغيير أي مفاتيح. أعد فتح التطبيق، وإذا استمر العطل راجع سجل النظام دون مشاركة أسرار.");
                }
                return;
            case 41:
                // The import mode is reset to 0 before it is checked, so a picker result is
                // consumed at most once and a repeated delivery fails with the restart message.
                int importMode = activity.activationImportMode;
                activity.activationImportMode = 0;
                if (importMode != 2) throw new Exception("عملية اختيار ملف التفعيل انتهت. افتح زر استيراد الملف من جديد، بياناتك محفوظة");
                ByteArrayOutputStream licenseBytes = new ByteArrayOutputStream();
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException("تعذر فتح الملف");
                    byte[] b = new byte[2048];
                    int n;
                    // The 128 KiB cap is checked before each write, so reading stops as soon as
                    // the total would pass it: 130,000 bytes read plus a 2,048-byte chunk gives
                    // 132,048, which exceeds 131,072.
                    while ((n = in.read(b)) != -1) {
                        if (licenseBytes.size() + n > 128 * 1024) throw new Exception("ملف التفعيل أكبر من المسموح");
                        licenseBytes.write(b, 0, n);
                    }
                }
                byte[] rawLicense = licenseBytes.toByteArray();
                if (rawLicense.length > 128 * 1024) throw new IOException("ملف طلب التفعيل أكبر من المسموح");
                String licenseText;
                // Bytes starting with the ZIP signature are opened as an archive; anything else is
                // decoded directly as UTF-8 text.
                if (rawLicense.length >= 2 && rawLicense[0] == 0x50 && rawLicense[1] == 0x4B) {
                    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(rawLicense))) {
                        ZipEntry entry = zip.getNextEntry();
                        // Only the first entry is read. It must be a file ending in .amin with no
                        // slash, backslash or "..", otherwise the import is refused.
                        if (entry == null || entry.isDirectory() || !entry.getName().toLowerCase(Locale.ROOT).endsWith(".amin") || entry.getName().contains("/") || entry.getName().contains("\\") || entry.getName().contains("..")) {
                            throw new IOException("اختار ZIP به طلب تفعيل .amin واحد فقط");
                        }
                        ByteArrayOutputStream item = new ByteArrayOutputStream();
                        byte[] buf = new byte[2048];
                        int n;
                        while ((n = zip.read(buf)) != -1) {
                            // Entry content is capped at 64 KiB, the same limit as a plain file.
                            if (item.size() + n > 64 * 1024) throw new IOException("طلب التفعيل داخل ZIP أكبر من المسموح");
                            item.write(buf, 0, n);
                        }
                        zip.closeEntry();
                        // A second entry rejects the whole archive rather than being ignored.
                        if (zip.getNextEntry() != null) throw new IOException("ZIP يجب أن يحتوي على طلب واحد فقط");
                        licenseText = new String(item.toByteArray(), StandardCharsets.UTF_8);
                    }
                } else {
                    if (rawLicense.length > 64 * 1024) throw new IOException("طلب التفعيل أكبر من المسموح");
                    licenseText = new String(rawLicense, StandardCharsets.UTF_8);
                }
                if (importMode == 2) {
                    if (activity.publicKey == null) throw new Exception("جهة إصدار هذه النسخة غير متحققة");
                    JSONObject packet = new JSONObject(licenseText);
                    String received = licenseText;
                    // A sealed packet is opened by JsonUtils.unseal with the transport key pair
                    // and the encoded issuer key; received then holds the inner text that is
                    // verified and stored.
                    if (packet.has("sealed")) {
                        KeyPair sealKeys = MainActivity.getTransportKeyPair();
                        received = JsonUtils.unseal(licenseText, sealKeys, CryptoUtils.encodeKey(activity.publicKey));
                    } else if (activity.getStatePrefs().getBoolean("sealedLicenseSeen", false)) {
                        throw new Exception("بعد استيراد ترخيص مشفر، مش هنستبدله بملف قديم غير مشفر");
                    }
                    // verifyLicense takes received, the issuer key and this device's public key.
                    // It returns the parsed license that all later checks read.
                    JSONObject license = JsonUtils.verifyLicense(received, activity.publicKey, activity.keyPair.getPublic());
                    // For sealed files, the license's encryptionRecipient must equal the encoded
                    // transport public key.
                    if (packet.has("sealed") && !CryptoUtils.encodeKey(MainActivity.getTransportKeyPair().getPublic()).equals(license.getString("encryptionRecipient"))) {
                        throw new Exception("مفتاح استقبال الترخيص غير مطابق");
                    }
                    // When a license is already loaded, the new reference must match it exactly; a
                    // first import skips this check.
                    if (activity.licenseJson != null && !license.getString("reference").equals(activity.licenseJson.getString("reference"))) {
                        throw new Exception("كود العميل الجديد مختلف عن الكود الحالي");
                    }
                    if (LicenseApi.isAnnual(activity.licenseJson) && !LicenseApi.isAnnual(license)) {
                        throw new Exception("لا يمكن استبدال الترخيص السنوي بترخيص قديم بدون تاريخ انتهاء");
                    }
                    // لا يُقبل ملف ينتهي قبل الترخيص الموجود على الجهاز
                    if (activity.licenseJson != null && license.optLong("expiresAt", 0) > 0 && activity.licenseJson.optLong("expiresAt", 0) > 0
                            && license.optLong("expiresAt", 0) < activity.licenseJson.optLong("expiresAt", 0)) {
                        // For example, an existing expiresAt of 2000 and a new one of 1500 lands
                        // here. If either value is missing or 0, the comparison is skipped and the
                        // file is accepted.
                        throw new Exception("ملف الترخيص ده ينتهي " + MainActivity.formatDate(license.optLong("expiresAt", 0))
                            + " واللي على الجهاز ينتهي " + MainActivity.formatDate(activity.licenseJson.optLong("expiresAt", 0))
                            + ". مش هنقصّر الترخيص من ملف؛ التقصير يجي من السيرفر بس. الملف لم يُطبَّق.");
                    }
                    if (license.has("customer")) {
                        LicenseApi.applyCustomer(license.getJSONObject("customer"));
                    }
                    // From here on the new license is accepted: it replaces licenseJson and clears
                    // licenseInvalid before being persisted.
                    activity.licenseJson = license;
                    activity.licenseInvalid = false;
                    // A NetworkWatcher is created only for annual licenses and only when none
                    // exists. A failure in start() is ignored and the field still keeps the
                    // watcher.
                    if (LicenseApi.isAnnual(license) && activity.networkWatcher == null) {
                        NetworkWatcher nw = activity.networkWatcher = new NetworkWatcher(activity);
                        try { nw.start(); } catch (Throwable ignored) { }
                    }
                    // One specific package name stores the license in a separate preferences file;
                    // every other package uses the state preferences.
                    SharedPreferences sp = activity.getPackageName().equals("com.amintech.fresh.developer")
                            ? activity.getSharedPreferences("developer-shared-identity", Context.MODE_PRIVATE)
                            : activity.getStatePrefs();
                    // The stored value is the unsealed text. sealedLicenseSeen is ORed with its
                    // previous state value, so once true it stays true.
                    sp.edit()
                        .putString("license", received)
                        .putBoolean("sealedLicenseSeen", packet.has("sealed") || activity.getStatePrefs().getBoolean("sealedLicenseSeen", false))
                        .commit();
                    // The customer object is kept as the stored activation draft, while the
                    // in-memory draft is cleared before the school is reloaded.
                    if (license.has("customer")) activity.getStatePrefs().edit().putString("activationDraft", license.getJSONObject("customer").toString()).commit();
                    activity.activationDraft = null;
                    activity.loadSelectedSchool();
                    return;
                }
        }
    }

    @Override
    public void accept(Object value) {
        String className = (String) payload;
        byte[] bytes = (byte[]) value;
        MainActivity activity = this.activity;
        // payload is the school the report was requested for; if the user switched school
        // meanwhile, the bytes are dropped with a message.
        if (!activity.selectedSchool.equals(className)) {
            UiHelper.showMessage(activity, "المدرسة اتغيرت. التقرير محفوظ باسم مدرسته الأصلية، مش هنحفظه باسم مدرسة مختلفة");
            return;
        }
        activity.showPdfReports(className);
        // Name example: a reportTypes[mode][0] of "X" and a school "S" give Acme-X-S.pdf.
        activity.handleExportResult(bytes,
            "Acme-" + SchoolApiClient.reportTypes[mode][0] + "-" + className + ".pdf",
            "application/pdf");
    }

    public ExportTask4(MainActivity activity, Object payload, int mode) {
        this.activity = activity;
        this.payload = payload;
        this.mode = mode;
    }
}
