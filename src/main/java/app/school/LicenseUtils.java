/*
 * Licence helpers: expiry and school lists of a licence, the credential and licence-state
 * preferences, digests and file names, the absence checks of the weekly sheet, and the grid of the
 * printed class sheet that renderPaper leaves for taps.
 */
package app.school;

import android.content.Context;
import android.content.SharedPreferences;

import com.amintech.demo.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseUtils {
    // Hidden label.
    public static final String encodedLabel = "";

    // The printed sheet's grid, set when the paper is drawn, read by SheetTouchListener.
    public static float scaleX, scaleY, topOffset, rowHeight;
    public static int firstRow, rowCount;
    public static float[] columnStarts, columnEnds;
    public static int[] rowSlots, colSlots;

    // A licence is due once its expiry (epoch ms) has passed; one without an expiry never is.
    public static boolean isExpired(JSONObject license, long now) {
        long expiresAt = license.optLong("expiresAt", 0);
        return expiresAt > 0 && now >= expiresAt;
    }

    // There is a licence to check.
    public static boolean isValid(JSONObject license) {
        return license != null;
    }

    // The school codes of a customer or licence: its "schools" array of {code, ...}.
    public static ArrayList<String> schoolsOf(JSONObject customer) throws Exception {
        JSONArray schools = customer.getJSONArray("schools");
        ArrayList<String> codes = new ArrayList<>();
        for (int i = 0; i < schools.length(); i++) codes.add(schools.getJSONObject(i).getString("code"));
        return codes;
    }

    // The school account credentials, one entry per school code.
    public static SharedPreferences getPrefs(MainActivity activity) {
        return activity.getSharedPreferences("school-credentials", Context.MODE_PRIVATE);
    }

    // Forgets the seat state that CryptoUtils.saveLicenseState keeps for a school.
    public static void clearLicenseFor(MainActivity activity, String school) {
        activity.getStatePrefs().edit().remove("licenseState/" + school).commit();
    }

    // SHA-256 of the UTF-8 text, as lowercase hex.
    public static String digestOf(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static JSONObject parseJson(String text) throws Exception {
        return new JSONObject(text);
    }

    // "title - school - code", with the characters file names cannot hold replaced by "_".
    public static String buildFileName(String title, String schoolName, String code) {
        return (title + " - " + schoolName + " - " + code).replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    // Roster entries by student code.
    public static Map indexByCode(ArrayList entries) {
        LinkedHashMap<String, PendingRequest> byCode = new LinkedHashMap<>();
        for (Object item : entries) {
            PendingRequest entry = (PendingRequest) item;
            byCode.put(entry.session.code, entry);
        }
        return byCode;
    }

    // An absence count must be a whole number from 0 to maxDays.
    public static void checkAbsence(String value, int maxDays) throws Exception {
        String text = CryptoUtils.normalizeDigits(value);
        if (!text.matches("[0-9]{1,3}") || Integer.parseInt(text) > maxDays) {
            throw new Exception("عدد أيام الغياب لازم يكون رقم من 0 لـ " + maxDays + ": " + value);
        }
    }

    // The backup password: at least 12 characters, with letters and digits.
    public static void validatePassword(char[] password) throws Exception {
        boolean letter = false, digit = false;
        for (char c : password) {
            if (Character.isLetter(c)) letter = true;
            if (Character.isDigit(c)) digit = true;
        }
        if (password.length < 12 || !letter || !digit) throw new Exception("كلمة المرور لازم تكون 12 حرفًا على الأقل، وفيها حروف وأرقام");
    }

    // The first row of a week's absence sheet: the school, the week, the classes (their keys) and
    // the data's mode; the import takes back only a sheet whose first row is the same.
    public static List<String> headerRow(String school, Map absences, int week, boolean preview) {
        ArrayList<String> row = new ArrayList<>();
        row.add("غياب أسبوعي");
        row.add("المدرسة " + school);
        row.add("الأسبوع " + week);
        row.add("الفصول " + String.join("، ", new ArrayList<String>(absences.keySet())));
        row.add(preview ? "تجربة عرض" : "بيانات الموقع");
        return row;
    }

    // The entries of the classes in order ("grade/class" keys), class by class in that order; the
    // counts of the roster go with them.
    public static ValidationResult orderRoster(ValidationResult roster, LinkedHashMap order) {
        ValidationResult ordered = new ValidationResult();
        for (Object key : order.keySet()) {
            for (PendingRequest entry : roster.items) {
                if (key.equals(entry.schoolId + "/" + entry.retryIndex)) ordered.items.add(entry);
            }
        }
        ordered.count = ordered.items.size();
        ordered.errors = roster.errors;
        ordered.warnings = roster.warnings;
        ordered.modified = roster.modified;
        return ordered;
    }

    // The excluded categories: a non-empty list of {id > 0, name}.
    public static void validateCategories(JSONArray categories) throws Exception {
        if (categories.length() == 0) throw new Exception("قايمة الفئات فاضية");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null || category.optInt("id", 0) <= 0 || category.optString("name", "").trim().isEmpty()) throw new Exception("قايمة الفئات فيها عنصر مش مفهوم");
        }
    }

    // The device's entry in the licence configuration.
    public static String entryKey(JSONObject config) {
        return FieldReader.first(config, "deviceId", "id");
    }

    // A school's pending category requests, {school, pending: [{key, categoryId, category, time}]},
    // kept in the state prefs under "schoolCache/" plus the school; null when none is kept.
    public static JSONObject loadSchoolCache(MainActivity activity, String school) {
        try {
            return new JSONObject(activity.getStatePrefs().getString("schoolCache/" + school, ""));
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject createSchoolCache(String school) throws JSONException {
        return new JSONObject().put("school", school).put("pending", new JSONArray());
    }

    public static JSONObject addPendingEntry(JSONObject cache, String key, int categoryId, String category, long time) throws JSONException {
        getPendingArray(cache).put(new JSONObject().put("key", key).put("categoryId", categoryId).put("category", category).put("time", time));
        return cache;
    }

    public static void saveSchoolCache(MainActivity activity, String school, JSONObject cache) {
        activity.getStatePrefs().edit().putString("schoolCache/" + school, cache.toString()).commit();
    }

    public static JSONArray getPendingArray(JSONObject cache) throws JSONException {
        if (!cache.has("pending")) cache.put("pending", new JSONArray());
        return cache.getJSONArray("pending");
    }

    // "طلبات معلّقة للجهاز <key>: N", from the activity's cache.
    public static String buildSummary(JSONObject cache, JSONObject config) throws JSONException {
        return "طلبات معلّقة للجهاز " + entryKey(config) + ": " + getPendingArray(cache).length();
    }

    // The referral text to share: the code, and the maker's current offer when there is one.
    public static String buildShareMessage(String code, String offer) {
        return "استخدم كود الإحالة " + code + " لما تطلب تفعيل تطبيق خدمات المدرسة" + (offer == null || offer.isEmpty() ? "" : "\n" + offer);
    }

    // Reports a school's sync to the maker's service, signed with the device key, in the background;
    // a refusal or failure changes nothing here.
    public static void recordSync(MainActivity activity, KeyPair keys, String school, boolean ok, int count, String error) {
        new Thread(() -> {
            try {
                CryptoUtils.postSigned("sync", keys, new JSONObject().put("school", school).put("ok", ok).put("count", count).put("error", error));
            } catch (Exception ignored) {
            }
        }, "sync-report").start();
    }

    // The activation request the issuer reads once unsealed: the customer's form, this device's
    // key, the transport key its licence is to be sealed for, the licence it holds now (empty if
    // none) and the issuer keys of this build, signed with the device key: {request, signature}.
    public static String buildActivationRequest(KeyPair keys, PublicKey transport, JSONObject schools, String license, String issuer, String issuerEncryption) throws Exception {
        String request = new JSONObject().put("requestId", java.util.UUID.randomUUID().toString()).put("createdAt", System.currentTimeMillis())
                .put("customer", schools).put("device", CryptoUtils.encodeKey(keys.getPublic())).put("encryptionRecipient", CryptoUtils.encodeKey(transport))
                .put("license", license).put("issuer", issuer).put("issuerEncryption", issuerEncryption).toString();
        return new JSONObject().put("request", request).put("signature", CryptoUtils.sign(request, keys.getPrivate())).toString();
    }

    // The direct request: the activation request (the customer's draft, this device's and its
    // transport key, the licence it renews, the authority's keys) sealed for the authority's key;
    // {requestId, sealed}.
    public static String buildSealedRequest(KeyPair keys, PublicKey transport, JSONObject draft, String token, String authority, String guard) throws Exception {
        String request = buildActivationRequest(keys, transport, draft, token, authority, guard);
        return new JSONObject().put("requestId", new JSONObject(new JSONObject(request).getString("request")).getString("requestId"))
                .put("sealed", CryptoUtils.sealForIssuer(request, CryptoUtils.decodePublicKey(authority), CryptoUtils.encodeKey(keys.getPublic()))).toString();
    }

    // What a renewal is based on: the digest of the licence it replaces, empty for a first one.
    public static String baseFor(String token) throws Exception {
        return token.isEmpty() ? "" : digestOf(token);
    }

    // The licence a ready direct request brings: the response opened with the transport key,
    // verified with the issuer's key for this device, naming this request, its base and exactly
    // its schools; {plain, license}.
    public static JSONObject buildLicense(String response, String requestId, String base, String token, String codes, KeyPair transport, PublicKey issuer, PublicKey device) throws Exception {
        if (issuer == null) throw new Exception("جهة إصدار هذه النسخة غير متحققة");
        String plain = new JSONObject(response).has("sealed") ? JsonUtils.unseal(response, transport, CryptoUtils.encodeKey(issuer)) : response;
        JSONObject license = JsonUtils.verifyLicense(plain, issuer, device);
        if (!requestId.equals(license.optString("requestId")) || !base.equals(license.optString("base"))) {
            throw new Exception("الترخيص المستلم مش بتاع الطلب ده");
        }
        if (!new java.util.HashSet<>(CryptoUtils.toStringList(license.getJSONArray("schools"))).equals(new java.util.HashSet<>(java.util.Arrays.asList(codes.split(","))))) {
            throw new Exception("الترخيص المستلم مش بيغطي مدارس الطلب");
        }
        return new JSONObject().put("plain", plain).put("license", license);
    }

    // The stored licence's content, verified with the issuer key that config names for this device.
    public static JSONObject verifiedPayload(String license, JSONObject config, PublicKey device) throws Exception {
        return JsonUtils.verifyLicense(license, CryptoUtils.decodePublicKey(config.getString("issuer")), device);
    }
}
