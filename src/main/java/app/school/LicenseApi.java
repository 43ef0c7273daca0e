/*
 * Licence refresh calls to the maker's service and the licence's plan, plus the column tables and
 * cell formats of the transfers and exemptions reports.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.security.KeyPair;

import org.json.JSONObject;

public final class LicenseApi {
    // One header per column of a transfers report row, in ReportPagesTask's order.
    public static final String[] transferHeaders = {"الاتجاه", "الصف", "رقم الطلب", "كود التلميذ", "اسم التلميذ", "الرقم القومي",
            "الفصل", "تاريخ التسجيل", "سبب التحويل", "اسم المسئول", "الموبايل", "تاريخ الاعتماد"};
    // The fields of one exemptions report entry; the first eleven are exported, under exemptionHeaders.
    public static final String[] exemptionKeys = {"schoolCode", "studentCode", "studentName", "nationalId", "gradeName", "className",
            "exemptionType", "exemptionReason", "amount", "decisionDate", "status"};
    public static final String[] exemptionHeaders = {"كود المدرسة", "كود التلميذ", "اسم التلميذ", "الرقم القومي", "الصف", "الفصل",
            "نوع الإعفاء", "سبب الإعفاء", "المبلغ", "تاريخ القرار", "الحالة"};

    // An annual licence is one with an expiry date; a null licence is not annual.
    public static boolean isAnnual(JSONObject license) {
        return license != null && license.optLong("expiresAt", 0) > 0;
    }

    // The date part of the ministry's "yyyy-MM-ddTHH:mm:ss" text; other text is kept as it is.
    public static String formatDate(String text) {
        return text.matches("\\d{4}-\\d{2}-\\d{2}T.*") ? text.substring(0, 10) : text;
    }

    // The class of a transfers report row: its name, else its number.
    public static String classLabel(JSONObject row) {
        String name = FieldReader.first(row, "clasS_NAME", "className");
        return name.isEmpty() ? FieldReader.first(row, "clasS_NO", "classNumber") : name;
    }

    // The licensed schools' account e-mails become the sign-in's pre-filled login where none is
    // saved yet (customer.schools: {code, email, ...}).
    public static void applyCustomer(JSONObject customer) {
        org.json.JSONArray schools = customer.optJSONArray("schools");
        for (int i = 0; schools != null && i < schools.length(); i++) {
            JSONObject school = schools.optJSONObject(i);
            if (school == null || school.optString("code").isEmpty() || school.optString("email").isEmpty()) continue;
            CryptoUtils.savedEmails.putIfAbsent(school.optString("code"), school.optString("email"));
        }
    }

    // The device's current licence from the maker's service (a signed call): {license}.
    public static JSONObject requestLicense(KeyPair keys) throws Exception {
        return CryptoUtils.postSigned("license", keys, new JSONObject());
    }

    // The refreshed licence's text, or null when the service has none: a sealed packet is opened
    // with the transport key; the licence must verify with the fixed authority key for this device
    // and keep every school the current licence covers.
    public static String unsealLicense(String sealed, KeyPair keys, JSONObject current) throws Exception {
        if (sealed.isEmpty()) return null;
        java.security.PublicKey authority = CryptoUtils.decodePublicKey("MFkwEwSLCqIKlh2BBZMUXaTXbb0MXAfRHwVEBXVOX8LmHC0U910lktVLDAEJc8helcCi63Nk21ueeJRoQ72FmZK01cmA35/+4PwPSk7F6vGsNoKFHG2Yl2CoaB");
        String plain = new JSONObject(sealed).has("sealed") ? JsonUtils.unseal(sealed, MainActivity.getTransportKeyPair(), CryptoUtils.encodeKey(authority)) : sealed;
        JSONObject license = JsonUtils.verifyLicense(plain, authority, keys.getPublic());
        if (current != null && !CryptoUtils.toStringList(license.getJSONArray("schools")).containsAll(CryptoUtils.toStringList(current.getJSONArray("schools")))) {
            throw new Exception("الترخيص الجديد مش بيغطي كل مدارس الترخيص الحالي. لم يتغير شيء");
        }
        return plain;
    }
}
