/*
 * Reads display fields from a student's JSON: the first non-empty value among several keys, the
 * gender, coded values through a code table, the address parts and the guardian fields.
 */
package app.school;

import org.json.JSONObject;

public final class FieldReader {
    // Egyptian national ID governorate codes (digits 8-9 of the ID), used for the place of birth.
    public static final String[][] birthPlaces = {{"01", "القاهرة"}, {"02", "الإسكندرية"}, {"03", "بورسعيد"}, {"04", "السويس"}, {"11", "دمياط"}, {"12", "الدقهلية"}, {"13", "الشرقية"}, {"14", "القليوبية"}, {"15", "كفر الشيخ"}, {"16", "الغربية"}, {"17", "المنوفية"}, {"18", "البحيرة"}, {"19", "الإسماعيلية"}, {"21", "الجيزة"}, {"22", "بني سويف"}, {"23", "الفيوم"}, {"24", "المنيا"}, {"25", "أسيوط"}, {"26", "سوهاج"}, {"27", "قنا"}, {"28", "أسوان"}, {"29", "الأقصر"}, {"31", "البحر الأحمر"}, {"32", "الوادي الجديد"}, {"33", "مطروح"}, {"34", "شمال سيناء"}, {"35", "جنوب سيناء"}, {"88", "خارج الجمهورية"}};
    // No code lists are known for these two; their labels come from the record's own description
    // fields, and lookup shows an unknown nationality code as it is.
    public static final String[][] nationalities = {};
    public static final String[][] studyTypes = {};

    // A missing key, JSON null and blank text all count as empty; "" when every key is empty.
    public static String first(JSONObject json, String... keys) {
        for (String key : keys) {
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            String text = String.valueOf(value).trim();
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    // "ذكر" or "أنثى" from the gender field, else from digit 13 of a 14-digit national ID (odd for
    // boys); any other stored text is returned as it is.
    public static String gender(JSONObject s) {
        String g = first(s, "genderDesc", "_genderDesc", "genderName", "gender", "genderId");
        if (g.matches("(?i)1|m|male|ذكر|بنين")) return "ذكر";
        if (g.matches("(?i)2|f|female|أنثى|بنات")) return "أنثى";
        String id = JsonUtils.nationalIdDigits(first(s, "nationalId", "nationaL_ID"));
        if (g.isEmpty() && !id.isEmpty()) return (id.charAt(12) - '0') % 2 == 1 ? "ذكر" : "أنثى";
        return g;
    }

    // The first description field wins; otherwise the first coded value is looked up in table.
    // An unknown code is shown as it is when keepUnknown is set, else left empty.
    public static String lookup(JSONObject s, String[][] table, boolean keepUnknown, String[] textKeys, String... codeKeys) {
        String text = first(s, textKeys);
        if (!text.isEmpty()) return text;
        String code = first(s, codeKeys);
        for (String[] row : table) if (row[0].equals(code)) return row[1];
        return keepUnknown ? code : "";
    }

    public static String addressLine(JSONObject s) {
        String governorate = first(s, "governorateName", "_governorateDesc", "governorateDesc");
        String district = first(s, "districtName", "_districtDesc", "districtDesc");
        return governorate.isEmpty() || district.isEmpty() ? governorate + district : governorate + " - " + district;
    }

    public static String residence(JSONObject s) {
        return first(s, "residenceName", "_residenceDesc", "residence");
    }

    // Kind 1 is the guardian's relation to the student and kind 2 the guardian's job.
    public static String guardian(JSONObject s, int kind) {
        switch (kind) {
            case 1:
                return first(s, "relatedToDesc", "_relatedToDesc", "guardianRelation", "relatedTo");
            default:
                return first(s, "guardianJob", "fatherJob", "fatherOccupation");
        }
    }
}
