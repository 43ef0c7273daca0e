/*
 * Helpers on the school's synced JSON and on typed text: the school last opened for the class
 * sheet, grades and their students, finding a student by code or national ID, national ID
 * digits, spaces in names, the current year, and row padding for the Excel forms.
 */
package app.school;

import com.amintech.demo.MainActivity;
import com.amintech.demo.SheetActivity;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    // The school last opened for the class sheet (ActionRunnable 4).
    public static JSONObject schoolJson;
    public static String schoolName = "";
    public static String schoolCode = "";
    public static String administration = "";

    private static final Pattern notNameLetter = Pattern.compile("[^\\p{L}\\p{M}\\s]");

    // Forgets the published school when it is the one being removed.
    public static void clearSchoolState(MainActivity activity, String school) {
        if (!schoolCode.equals(school)) return;
        schoolJson = null;
        schoolName = "";
        schoolCode = "";
        administration = "";
    }

    // Trims and turns every run of spaces, tabs or new lines into one space; null gives "".
    public static String collapseSpaces(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    // True when the text holds anything but letters, their marks and spaces.
    public static boolean hasDigitsOrSymbols(String text) {
        return notNameLetter.matcher(text).find();
    }

    // Arabic-Indic and Persian digits become ASCII; the trimmed text is returned when it is then
    // exactly 14 digits, else "".
    public static String nationalIdDigits(String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.trim().toCharArray()) {
            if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            else if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');
            digits.append(c);
        }
        return digits.toString().matches("[0-9]{14}") ? digits.toString() : "";
    }

    public static String normalizeNationalId(String text) throws Exception {
        String digits = nationalIdDigits(text);
        if (digits.isEmpty()) throw new Exception("الرقم القومي لازم يكون ١٤ رقم من غير مسافات داخلية");
        return digits;
    }

    public static int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    // Every cell is followed by width - 1 empty cells, so each takes width columns of the form:
    // padRow(5, [a, b, c, d]) gives 20 cells with a, b, c and d at 0, 5, 10 and 15.
    public static List<String> padRow(int width, List<String> cells) {
        List<String> row = new ArrayList<>();
        for (String cell : cells) {
            row.add(cell);
            for (int i = 1; i < width; i++) row.add("");
        }
        return row;
    }

    // Grade key to grade name, in the order of the synced "grades" object.
    public static LinkedHashMap<String, String> gradeNames(JSONObject roster) {
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        JSONObject grades = roster.optJSONObject("grades");
        if (grades == null) return names;
        for (Iterator<String> it = grades.keys(); it.hasNext();) {
            String key = it.next();
            names.put(key, grades.optString(key, ""));
        }
        return names;
    }

    public static JSONArray studentsOfGrade(String gradeKey, JSONObject roster) {
        JSONArray found = new JSONArray();
        JSONArray students = roster.optJSONArray("students");
        for (int i = 0; students != null && i < students.length(); i++) {
            JSONObject student = students.optJSONObject(i);
            if (student != null && gradeKey.equals(student.optString("grade", ""))) found.put(student);
        }
        return found;
    }

    // The flattened synced student whose code or national ID equals query exactly; null if none.
    public static JSONObject findStudent(String query, JSONObject roster) throws JSONException {
        JSONArray students = roster.optJSONArray("students");
        for (int i = 0; students != null && i < students.length(); i++) {
            JSONObject student = students.optJSONObject(i);
            if (student == null) continue;
            JSONObject flat = StudentJson.details(student);
            if (query.equals(FieldReader.first(flat, "code", "studentCode", "stdStudentId")) || query.equals(FieldReader.first(flat, "nationalId", "nationaL_ID"))) return flat;
        }
        return null;
    }

    // Both set and equal, ignoring case and surrounding spaces.
    public static boolean emailMatches(String licensed, String login) {
        return licensed != null && login != null && !licensed.trim().isEmpty() && licensed.trim().equalsIgnoreCase(login.trim());
    }

    public static Object toResult(JSONObject student) {
        throw new UnsupportedOperationException("E1");
    }

    public static TreeMap<String, String> parseListTitles(JSONObject school) {
        throw new UnsupportedOperationException("F1");
    }

    public static LinkedHashMap<String, CounterTable> countsByGrade(JSONObject school) {
        throw new UnsupportedOperationException("F3");
    }

    public static CounterTable totalCounts(JSONObject school) {
        throw new UnsupportedOperationException("F3");
    }

    public static List<String> countRow(String grade, CounterTable counts) {
        throw new UnsupportedOperationException("F3");
    }

    public static String footerText() {
        throw new UnsupportedOperationException("F3");
    }

    // The week's roster of the chosen classes (roster: "grade/class" keys) from the school's screen,
    // whose attributes hold each week's rows as the site gave them; a week not read counts an
    // error, and a student without a class or code one warning (and stays unverified). Days the
    // site has none for stay null, not zero.
    public static ValidationResult mergeAbsences(LinkedHashMap roster, int week, ProfileSnapshot school) {
        ValidationResult all = new ValidationResult();
        JSONArray rows = (JSONArray) school.attributes.get(week);
        if (rows == null) all.errors++;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            StudentInfo student = new StudentInfo();
            student.id = row.optString("studentId");
            student.code = row.optString("studentCode");
            student.name = row.optString("studentName");
            PendingRequest entry = new PendingRequest(student, row.optString("gradeId"), row.optString("gradeName"));
            entry.retryIndex = row.optInt("classNumber", -1);
            entry.attempts = row.isNull("absenceDays") ? null : row.optInt("absenceDays");
            entry.payload = row;
            entry.done = !student.code.isEmpty() && entry.retryIndex >= 1;
            if (!entry.done) all.warnings++;
            all.items.add(entry);
        }
        return LicenseUtils.orderRoster(all, roster);
    }

    public static void applyPaperSettings(SheetActivity activity, SchoolSettings settings) {
        throw new UnsupportedOperationException("I1");
    }

    // The session a ministry login response gives ({token, schoolId, stageId, schoolName,
    // loginEmail}): refused when its token has expired, or when it is the school's own and its
    // e-mail is not the licensed one (another school's is left to the caller's school check).
    public static CachedBatch parseCachedBatch(JSONObject login, String school, String key, String email) throws Exception {
        CachedBatch batch = new CachedBatch(key, login.optString("schoolId"), login.optString("stageId"), login.optString("token"));
        if (batch.checksum <= System.currentTimeMillis()) throw new Exception("رد الدخول مفيهوش جلسة سارية للمدرسة " + school);
        if (school.equals(batch.schoolCode) && !emailMatches(email, login.optString("loginEmail"))) throw new Exception("بريد رد الدخول لا يطابق البريد المرخص");
        batch.cachedJson = login;
        return batch;
    }

    // The school's header from a login response, or null when it is another school's.
    public static JSONObject parseSchoolData(String school, JSONObject login) throws JSONException {
        if (!school.equals(login.optString("schoolId"))) return null;
        return new JSONObject().put("schoolId", school).put("schoolName", login.optString("schoolName")).put("stageId", login.optString("stageId"));
    }

    // Opens a sealed licence packet with the transport key pair; the inner licence text.
    public static String unseal(String packet, KeyPair transportKeys, String issuerKey) throws Exception {
        throw new UnsupportedOperationException("B2");
    }

    // Checks a licence text's signature against the issuer key and its recipient against this
    // device's key, and returns the licence.
    public static JSONObject verifyLicense(String text, PublicKey issuerKey, PublicKey deviceKey) throws Exception {
        throw new UnsupportedOperationException("B2");
    }

    // Takes the update feed's hidden-string table; nothing is decoded here.
    public static void prepare(int[] table) {
    }
}
