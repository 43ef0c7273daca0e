/*
 * Student-editing helpers: the code tables of religion, language and inclusion, Arabic text
 * normalizing for search and name checks, edit distance, the four name parts and their joining,
 * value-to-text reading, and the class-size check of a transfer.
 */
package app.school;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudentEditUtils {
    // Each table row is {code, label}. The codes are the app's own; the school server's stand-in
    // uses the same ones.
    public static final String[][] religions = {{"1", "مسلم"}, {"2", "مسيحى"}};
    public static final String[][] languages = {{"1", "الإنجليزية"}, {"2", "الفرنسية"}, {"3", "الألمانية"}, {"4", "الإيطالية"}, {"5", "الإسبانية"}, {"6", "اليابانية"}, {"7", "الصينية"}, {"8", "الروسية"}, {"9", "التركية"}};
    public static final String[][] mergeOptions = {{"0", "غير مدمج"}, {"1", "مدمج"}};
    // Read but unused by their callers (hidden string tables); nothing is decoded here.
    public static final String[][] tables = {};
    public static final String[][] fallbackMessages = {};

    // Folds alef, yeh and teh marbuta variants, drops diacritics and tatweel, and collapses
    // spaces, so "أحمـد  علىّ" and "احمد علي" give the same text. null gives "".
    public static String normalize(String text) {
        if (text == null) return "";
        return JsonUtils.collapseSpaces(text.replaceAll("[أإآٱ]", "ا").replace('ى', 'ي').replace('ة', 'ه').replaceAll("[\\u064B-\\u065F\\u0670\\u0640]", ""));
    }

    // Levenshtein distance: the fewest single-letter insertions, deletions or substitutions.
    public static int editDistance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            previous = current;
        }
        return previous[b.length()];
    }

    // null and JSON null give "", anything else its trimmed text.
    public static String asString(Object value) {
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
    }

    // The first value stored under key at any depth of json, searching depth first; null if none.
    public static Object findValue(String key, Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.has(key)) return object.opt(key);
            for (Iterator<String> it = object.keys(); it.hasNext();) {
                Object found = findValue(key, object.opt(it.next()));
                if (found != null) return found;
            }
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                Object found = findValue(key, array.opt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String[] pickFields(JSONObject json, String... keys) {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) values[i] = FieldReader.first(json, keys[i]);
        return values;
    }

    // Joins the non-empty parts with single spaces.
    public static String joinName(String[] parts) {
        StringBuilder name = new StringBuilder();
        for (String part : parts) {
            String word = JsonUtils.collapseSpaces(part);
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(word);
        }
        return name.toString();
    }

    // The labels of the {code, label} rows, in order.
    public static ArrayList buildOptions(String[][] rows) {
        ArrayList<String> labels = new ArrayList<>();
        for (String[] row : rows) labels.add(row[1]);
        return labels;
    }

    // The {code, label} rows of the enrollment statuses a grade offers.
    public static ArrayList statusOptions(int levelId) {
        return new ArrayList<>(java.util.Arrays.asList(StudentExport.statuses));
    }

    // The plan of one student's edit from the site's record: the body to send (studentCode and the
    // changed fields), the values the site must show after it, a row per change, and the error
    // that blocks it (the record is of another student, a value has the wrong form, the two
    // languages are the same, nothing changes). A name is split into its four parts (three words
    // and the rest); a name not of four words carries a note offering a manual split. A move to
    // another grade leaves the languages and the merge open when the student has none.
    public static StudentDetails checkStudent(JSONObject record, JSONObject saved, java.util.LinkedHashMap fields, String url, int version, String studentKey) {
        StudentDetails plan = new StudentDetails();
        try {
            if (record == null || !studentKey.equals(FieldReader.first(record, "studentCode", "stdStudentId", "student_Code"))) {
                plan.error = "رد الموقع لتلميذ تاني";
                return plan;
            }
            JSONObject request = new JSONObject().put("studentCode", studentKey);
            JSONObject source = new JSONObject();
            for (Object[] field : editFields) plan.values.put((String) field[1], FieldReader.first(record, (String) field[1]));
            if (fields.containsKey("name")) {
                String name = JsonUtils.collapseSpaces(asString(fields.get("name")));
                String current = joinName(pickFields(record, nameFields));
                if (!name.isEmpty() && !name.equals(current)) {
                    String[] words = name.split(" ");
                    for (int i = 0; i < 4; i++) {
                        String part = i < 3 ? (i < words.length ? words[i] : "") : (words.length > 3 ? joinName(java.util.Arrays.copyOfRange(words, 3, words.length)) : "");
                        request.put(nameFields[i], part);
                        source.put(nameFields[i], part);
                    }
                    plan.rows.add(new String[]{"الاسم", current, name});
                    plan.selected = "name";
                    if (words.length != 4) plan.notes = "الاسم مش ٤ كلمات: راجع توزيعه على الأول والأب والجد واللقب";
                }
            }
            // A new grade sends its class even when the class number stays the same.
            boolean newLevel = fields.containsKey("level") && !asString(fields.get("level")).equals(plan.values.get("levelId"));
            for (Object[] field : editFields) {
                if (!fields.containsKey(field[0])) continue;
                String value = JsonUtils.collapseSpaces(asString(fields.get(field[0])));
                String current = (String) plan.values.get(field[1]);
                if (value.isEmpty() || value.equals(current) && !(newLevel && field[0].equals("class"))) continue;
                if (field[0].equals("mobile") && !value.matches("01[0-9]{9}")) plan.error = "المحمول ١١ رقم يبدأ بـ 01";
                if (field[0].equals("phone") && !value.matches("[0-9]{6,15}")) plan.error = "التليفون أرقام فقط";
                String[][] table = (String[][]) field[3];
                plan.rows.add(new String[]{(String) field[2], table == null ? current : label(table, current), table == null ? value : label(table, value)});
                plan.values.put((String) field[1], value);
                request.put((String) field[1], value);
                source.put((String) field[1], value);
            }
            String lang1 = (String) plan.values.get("languageId1");
            if (plan.error.isEmpty() && (source.has("languageId1") || source.has("languageId2")) && !lang1.isEmpty() && lang1.equals(plan.values.get("languageId2"))) plan.error = "اللغة الأولى والثانية نفس اللغة";
            if (plan.error.isEmpty() && plan.rows.isEmpty()) plan.error = "مفيش تغيير";
            if (source.has("classId")) {
                plan.classKey = source.getString("classId");
                plan.levelKey = (String) plan.values.get("levelId");
            }
            if (source.has("levelId")) {
                if (lang1.isEmpty()) plan.flags.add("lang1");
                if (asString(plan.values.get("languageId2")).isEmpty()) plan.flags.add("lang2");
                if (asString(plan.values.get("mergeId")).isEmpty()) plan.flags.add("merge");
            }
            plan.request = request;
            plan.source = source;
            plan.complete = plan.error.isEmpty();
        } catch (org.json.JSONException e) {
            plan.error = "رد الموقع مش مفهوم";
        }
        return plan;
    }

    // Each editable field: the edit's key, the site's field, its label (the edit sheet's column)
    // and its {code, label} table, or null for free text.
    static final Object[][] editFields = {
        {"mother", "motherFullName", "اسم الأم", null}, {"address", "address", "العنوان", null},
        {"phone", "phoneNumber", "التليفون", null}, {"mobile", "mobileNumber", "الموبايل", null},
        {"religion", "religionId", "الديانة", religions}, {"status", "statusId", "حالة القيد", StudentExport.statuses},
        {"level", "levelId", "الصف", null}, {"class", "classId", "الفصل", null},
        {"lang1", "languageId1", "اللغة الأولى", languages}, {"lang2", "languageId2", "اللغة الثانية", languages},
        {"merge", "mergeId", "الدمج", mergeOptions}};
    static final String[] nameFields = {"firstName", "fatherName", "gFatherName", "familyName"};

    // The label of code in a {code, label} table; the code itself when the table lacks it.
    static String label(String[][] table, String code) {
        for (String[] row : table) if (row[0].equals(code)) return row[1];
        return code;
    }

    // A class holds at most 50: "" when the student fits, else the refusal. A student already in
    // the target class takes no new seat.
    public static String slotMessage(int total, boolean alreadyInTarget) {
        int after = alreadyInTarget ? total : total + 1;
        return after <= 50 ? "" : "الفصل هيبقى " + after + " من 50، النقل اتمنع";
    }

    // "" when the site's reply to a save says it succeeded, else the reason to show.
    public static String validateResponse(String response) {
        try {
            JSONObject reply = new JSONObject(response);
            if (reply.optBoolean("success")) return "";
            String message = reply.optString("message", "");
            return message.isEmpty() ? "الموقع رفض الحفظ" : message;
        } catch (org.json.JSONException e) {
            return "رد الموقع مش مفهوم";
        }
    }

    // The keys of sent whose values the fresh record does not hold, joined with "، "; "" when all
    // match.
    public static String findMismatch(JSONObject sent, JSONObject fresh) {
        StringBuilder keys = new StringBuilder();
        for (Iterator<String> it = sent.keys(); it.hasNext();) {
            String key = it.next();
            if (asString(sent.opt(key)).equals(asString(fresh.opt(key)))) continue;
            if (keys.length() > 0) keys.append("، ");
            keys.append(key);
        }
        return keys.toString();
    }
}
