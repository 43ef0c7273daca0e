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

public final class ExamUtils {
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

    public static ArrayList statusOptions(int levelId) {
        throw new UnsupportedOperationException("E4");
    }

    public static StudentDetails checkStudent(JSONObject record, JSONObject saved, java.util.LinkedHashMap fields, String url, int version, String studentKey) {
        throw new UnsupportedOperationException("E4");
    }

    // A class holds at most 50: "" when the student fits, else the refusal. A student already in
    // the target class takes no new seat.
    public static String slotMessage(int total, boolean alreadyInTarget) {
        int after = alreadyInTarget ? total : total + 1;
        return after <= 50 ? "" : "الفصل هيبقى " + after + " من 50، النقل اتمنع";
    }

    public static String validateResponse(String response) {
        throw new UnsupportedOperationException("E7");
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
