/*
 * Key, signature and file helpers: decoding and encoding public keys, signing, the licence
 * service calls, reading a picked file, the sheet's data files, and small row and text helpers.
 */
package app.school;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.amintech.demo.MainActivity;
import com.amintech.demo.SheetActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CryptoUtils {
    // An EC public key from its Base64 X.509 encoding.
    public static PublicKey decodePublicKey(String encoded) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(encoded, Base64.NO_WRAP)));
    }

    public static String encodeKey(PublicKey key) {
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    // SHA256withECDSA over the UTF-8 text, Base64 without line breaks.
    public static String sign(String text, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    // Arabic-Indic and Persian digits become ASCII digits; surrounding spaces are dropped.
    public static String normalizeDigits(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.trim().toCharArray()) {
            if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            else if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            sb.append(c);
        }
        return sb.toString();
    }

    // A row of the Excel forms: each pair {column, text} puts text in that column.
    public static List<String> buildRow(String[][] cells) {
        ArrayList<String> row = new ArrayList<>();
        for (String[] cell : cells) {
            int column = Integer.parseInt(cell[0]);
            while (row.size() <= column) row.add("");
            row.set(column, cell[1]);
        }
        return row;
    }

    public static List<String> row(String... cells) {
        return Arrays.asList(cells);
    }

    public static String currentDate() {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(new Date());
    }

    public static File dataFile(SheetActivity activity, String name) {
        return new File(activity.getFilesDir(), name);
    }

    public static void writeJson(File file, JSONObject json) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // The seat state of a school, as the maker's service last answered it.
    public static void saveLicenseState(MainActivity activity, String school, JSONObject state) {
        activity.getStatePrefs().edit().putString("licenseState/" + school, state.toString()).commit();
    }

    // The display name of a picked file, or its last path segment.
    public static String resolveFileName(MainActivity activity, Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        }
        return uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
    }

    public static String guessMime(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    public static byte[] readFileBytes(MainActivity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new Exception("تعذر فتح الملف");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int read; (read = in.read(chunk)) != -1; ) out.write(chunk, 0, read);
            return out.toByteArray();
        }
    }

    // Hidden strings are not decoded here: the encoded text is handed back as it is.
    public static String decode(String encoded) {
        return encoded;
    }

    // A picked image, at most 2000 px a side, as JPEG; null for a PDF or what does not decode.
    public static byte[] readImageBytes(MainActivity activity, Uri uri, String mime) throws Exception {
        if (!mime.startsWith("image/")) return null;
        android.graphics.Bitmap image;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            image = android.graphics.BitmapFactory.decodeStream(in);
        }
        if (image == null || image.getWidth() <= 0) return null;
        float scale = Math.min(1f, 2000f / Math.max(image.getWidth(), image.getHeight()));
        if (scale < 1f) image = android.graphics.Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    // A signed call to the maker's service: a challenge nonce for the key, then the body signed
    // with it (the tag, nonce, action, request id and body digest, a line each) to /v1/<action>.
    // The reply's body, or its refusal as the exception's message.
    public static JSONObject postSigned(String action, KeyPair keys, JSONObject body) throws Exception {
        JSONObject challenge = postJson("/v1/challenge", new JSONObject().put("publicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
        if (challenge.optInt("status") != 200) throw new Exception(refusal(challenge));
        String nonce = new JSONObject(challenge.optString("body", "{}")).optString("nonce");
        String requestId = java.util.UUID.randomUUID().toString();
        String text = body.toString();
        String canon = "SAMPLEWORKS-DIRECT-1\n" + nonce + "\n" + action + "\n" + requestId + "\n" + LicenseUtils.digestOf(text);
        JSONObject reply = postJson("/v1/" + action, new JSONObject().put("nonce", nonce).put("action", action)
                .put("requestId", requestId).put("body", text).put("signature", sign(canon, keys.getPrivate())));
        if (reply.optInt("status") != 200) throw new Exception(refusal(reply));
        return new JSONObject(reply.optString("body", "{}"));
    }

    // The service's message in a refused reply, or the status.
    public static String refusal(JSONObject reply) {
        try {
            String message = new JSONObject(reply.optString("body", "{}")).optString("message");
            if (!message.isEmpty()) return message;
        } catch (JSONException ignored) {
        }
        return "الخدمة ردت بخطأ " + reply.optInt("status");
    }

    // POSTs body to the maker's service (AppConfig.serverUrl): {status, body}.
    public static JSONObject postJson(String path, JSONObject body) throws Exception {
        return request("POST", path, body.toString());
    }

    public static JSONObject request(String method, String path, String body) throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(AppConfig.serverUrl.replaceAll("/+$", "") + path).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (java.io.OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new JSONObject().put("status", status).put("body", in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }

    // The online licence request: the customer's schools to the maker's service, signed with
    // the device key; the issued licence text, or PendingException with the request's id while the
    // owner has not approved it, or the service's refusal.
    public static String encrypt(String id, KeyPair keys, JSONObject customer) throws Exception {
        JSONObject reply = postSigned("license-request", keys, new JSONObject().put("id", id).put("customer", customer));
        if (reply.optBoolean("pending")) throw new PendingException(reply.optString("id"));
        return reply.getString("license");
    }

    // The service's reply to an online request that waited for the owner: the licence text;
    // PendingException while it still waits, ValidationException when the owner deleted it.
    public static String readPendingReply(String id, KeyPair keys, JSONObject request) throws Exception {
        JSONObject reply = postSigned("license-reply", keys, new JSONObject().put("id", id).put("customer", request));
        if (reply.optBoolean("pending")) throw new PendingException(id);
        if (reply.optBoolean("deleted")) throw new ValidationException("الطلب اتحذف");
        return reply.getString("license");
    }

    // The sealed direct request, sealed again for the issuer's guard key, bound to the device.
    public static String signPayload(String sealed, PublicKey guard, String device) throws Exception {
        return sealForIssuer(sealed, guard, device);
    }

    // Seals the request for the issuer's encryption key: an ephemeral EC key agrees a secret with
    // it (ECDH), whose SHA-256 is the AES-GCM key; the device's encoded key is bound to the text.
    // {sealed, ephemeral, iv, device}, only the issuer's private key opens it.
    public static String sealForIssuer(String request, PublicKey issuer, String device) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ephemeral = generator.generateKeyPair();
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, sealKey(ephemeral.getPrivate(), issuer), new GCMParameterSpec(128, iv));
        aes.updateAAD(device.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = aes.doFinal(request.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("sealed", Base64.encodeToString(sealed, Base64.NO_WRAP)).put("ephemeral", encodeKey(ephemeral.getPublic()))
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP)).put("device", device).toString();
    }

    // The AES key two EC keys agree on: SHA-256 of their ECDH secret.
    static SecretKeySpec sealKey(PrivateKey own, PublicKey other) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(other, true);
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES");
    }

    // Opens a packet sealed as sealForIssuer seals, with the recipient's private key and the same
    // bound text; a packet for another key or altered on the way does not open.
    static String openSealed(JSONObject packet, PrivateKey recipient, String bound) throws Exception {
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, sealKey(recipient, decodePublicKey(packet.getString("ephemeral"))),
                new GCMParameterSpec(128, Base64.decode(packet.getString("iv"), Base64.NO_WRAP)));
        aes.updateAAD(bound.getBytes(StandardCharsets.UTF_8));
        return new String(aes.doFinal(Base64.decode(packet.getString("sealed"), Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    // A school's ministry session, kept in "school-sessions-v1" under its code; null if none.
    public static CachedBatch loadSession(Context context, String id) {
        try {
            JSONObject s = new JSONObject(context.getSharedPreferences("school-sessions-v1", Context.MODE_PRIVATE).getString(id, ""));
            CachedBatch batch = new CachedBatch(s.getString("key"), s.getString("schoolCode"), s.getString("stageCode"), s.getString("payload"), s.getLong("createdAt"));
            batch.cachedJson = s.optJSONObject("cachedJson");
            return batch;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveSession(Context context, CachedBatch batch) throws JSONException {
        context.getSharedPreferences("school-sessions-v1", Context.MODE_PRIVATE).edit().putString(batch.key, new JSONObject()
                .put("key", batch.key).put("schoolCode", batch.schoolCode).put("stageCode", batch.stageCode).put("payload", batch.payload)
                .put("createdAt", batch.createdAt).put("cachedJson", batch.cachedJson).toString()).commit();
    }

    // The account e-mail saved with a school's password, which the sign-in pre-fills.
    public static final java.util.Map<String, String> savedEmails = new java.util.concurrent.ConcurrentHashMap<>();

    public static void saveEmail(String school, String email) {
        savedEmails.put(school, email);
    }

    // The body of a transfer registration: the student, the target school and the guardian.
    public static String encodeTransfer(TransferRequest request) throws Exception {
        return new JSONObject().put("studentId", request.studentId).put("studentCode", request.studentCode).put("studentName", request.studentName)
                .put("nationalId", request.nationalId).put("birthDate", request.birthDate).put("classCode", request.classCode)
                .put("fromSchoolCode", request.schoolCode).put("toMudriaCode", request.directorate).put("toEdaraCode", request.administration)
                .put("districtName", request.districtName).put("dependency", request.dependency).put("toSchoolCode", request.school)
                .put("guardianName", request.guardianName).put("guardianNationalId", request.guardianId).put("guardianAddress", request.guardianAddress)
                .put("guardianMobile", request.guardianMobile).put("phone", request.phone).put("email", request.email)
                .put("transferReason", request.transferReason).toString();
    }

    public static String schoolIdentityName(JSONObject identity) {
        return FieldReader.first(identity, "schoolName", "name", "displaySchoolName");
    }

    // The key of one absence in absence.json: the row (its code, else its name), the week and
    // the school day.
    public static String absenceKey(LessonEntry entry, int sheet, int slot) {
        return (entry.code == null || entry.code.isEmpty() ? entry.name : entry.code) + "/" + sheet + "/" + slot;
    }

    // Draws the paper page of the sheet; after a column removal the paper's titles and notes are
    // first put back beside their columns.
    public static void renderPaper(SheetActivity activity, SheetData data) {
        if (data.columnTitles.length != data.columns.size()) data = activity.alignPaper();
        activity.paperPage(data);
    }

    // The workbook of the sheets (SheetModel): one sheet through writeRows, more through
    // buildWorkbook, each under its label.
    public static byte[] toSpreadsheet(ArrayList rows) throws Exception {
        if (rows.size() == 1) return SpreadsheetWriter.writeRows(((SheetModel) rows.get(0)).rows);
        java.util.LinkedHashMap<String, List> sheets = new java.util.LinkedHashMap<>();
        for (Object sheet : rows) sheets.put(((SheetModel) sheet).label, ((SheetModel) sheet).rows);
        return SpreadsheetWriter.buildWorkbook(sheets);
    }
}
