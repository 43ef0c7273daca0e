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
        // An empty query names no student (it would match a student without a national ID).
        for (int i = 0; students != null && !query.isEmpty() && i < students.length(); i++) {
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

    // A found student as the result page's text, one "label: value" a line, empty fields left
    // out: name, code, national ID, gender, birth date, class, school, governorate, administration
    // and guardian.
    public static Object toResult(JSONObject student) {
        String[][] lines = {
                {"الاسم", StudentJson.fullName(student)},
                {"كود التلميذ", FieldReader.first(student, "studentCode", "code", "stdStudentId")},
                {"الرقم القومي", FieldReader.first(student, "nationalId", "nationaL_ID")},
                {"النوع", FieldReader.gender(student)},
                {"تاريخ الميلاد", StudentJson.birthDate(student)},
                {"الصف والفصل", FieldReader.first(student, "className")},
                {"المدرسة", FieldReader.first(student, "schoolName", "schooL_NAME")},
                {"المديرية", FieldReader.first(student, "mudName")},
                {"الإدارة", FieldReader.first(student, "edaraName")},
                {"ولي الأمر", StudentJson.guardianName(student)}};
        StringBuilder text = new StringBuilder();
        for (String[] line : lines) {
            if (!line[1].isEmpty()) text.append(text.length() == 0 ? "" : "\n").append(line[0]).append(": ").append(line[1]);
        }
        return text.toString();
    }

    // The admission and class lists of the synced copy: one a grade that has students, grade key
    // to grade name.
    public static TreeMap<String, String> parseListTitles(JSONObject school) {
        TreeMap<String, String> lists = new TreeMap<>();
        for (java.util.Map.Entry<String, String> grade : gradeNames(school).entrySet()) {
            if (studentsOfGrade(grade.getKey(), school).length() > 0) lists.put(grade.getKey(), grade.getValue().isEmpty() ? grade.getKey() : grade.getValue());
        }
        return lists;
    }

    // The statistics form's counts, grade name to counts, in the grades' order. Rows of the
    // counts: 0 new, 1 remaining (status); 2 Muslim, 3 Christian, 4 other (religion); 5 Egyptian,
    // 6 Arab, 7 not Arab (nationality). Columns: boys, girls, total.
    public static LinkedHashMap<String, CounterTable> countsByGrade(JSONObject school) {
        LinkedHashMap<String, CounterTable> counts = new LinkedHashMap<>();
        for (java.util.Map.Entry<String, String> grade : gradeNames(school).entrySet()) {
            CounterTable table = new CounterTable();
            JSONArray students = studentsOfGrade(grade.getKey(), school);
            for (int i = 0; i < students.length(); i++) {
                try {
                    countStudent(table, StudentJson.details(students.getJSONObject(i)));
                } catch (JSONException ignored) {
                    // A student that is not an object is not counted.
                }
            }
            counts.put(grade.getValue().isEmpty() ? grade.getKey() : grade.getValue(), table);
        }
        return counts;
    }

    // Counts one student: errors the students, flushes the boys, overflows the girls, hits a
    // status that is neither new nor remaining, misses an unknown nationality, resets an unknown
    // gender (counted in the totals only).
    private static void countStudent(CounterTable table, JSONObject s) {
        String gender = FieldReader.gender(s);
        int state = gender.equals("ذكر") ? 0 : gender.equals("أنثى") ? 1 : -1;
        table.errors++;
        if (state == 0) table.flushes++;
        else if (state == 1) table.overflows++;
        else table.resets++;
        String status = FieldReader.first(s, "statusDesc", "resultStatelName", "enrollmentStatus");
        if (status.contains("مستجد")) table.record(0, state);
        else if (status.contains("باق")) table.record(1, state);
        else table.hits++;
        String religion = FieldReader.lookup(s, StudentEditUtils.religions, true, new String[]{"_religionDesc", "religionDesc", "religionName"}, "religionId", "religion");
        if (religion.equals("مسلم")) table.record(2, state);
        else if (religion.equals("مسيحى") || religion.equals("مسيحي")) table.record(3, state);
        else if (!religion.isEmpty()) table.record(4, state);
        // A 14-digit national ID is an Egyptian's; otherwise the nationality text decides.
        String nationality = FieldReader.lookup(s, FieldReader.nationalities, true, new String[]{"_nationalityDesc", "nationalityDesc", "nationalityName", "nationalityText"}, "nationality", "nationalityId", "natId");
        if (nationality.isEmpty() && !nationalIdDigits(FieldReader.first(s, "nationalId", "nationaL_ID")).isEmpty()) nationality = "مصرى";
        if (nationality.startsWith("مصر")) table.record(5, state);
        else if (nationality.contains("غير عرب")) table.record(7, state);
        else if (nationality.contains("عرب")) table.record(6, state);
        else if (!nationality.isEmpty()) table.record(7, state);
        else table.misses++;
    }

    public static CounterTable totalCounts(JSONObject school) {
        CounterTable total = new CounterTable();
        for (CounterTable table : countsByGrade(school).values()) {
            total.hits += table.hits;
            total.misses += table.misses;
            total.resets += table.resets;
            total.flushes += table.flushes;
            total.overflows += table.overflows;
            total.errors += table.errors;
            for (int r = 0; r < table.counts.length; r++) for (int c = 0; c < 3; c++) total.counts[r][c] += table.counts[r][c];
        }
        return total;
    }

    // One row of the form's table 3 (20 cells): the grade, new and remaining boys and girls and
    // their total, Muslim, Christian and other boys and girls and their total, Egyptian, Arab and
    // not Arab boys and girls and their total.
    public static List<String> countRow(String grade, CounterTable counts) {
        List<String> row = new ArrayList<>();
        row.add(grade);
        int[][] groups = {{0, 1}, {2, 4}, {5, 7}};
        for (int[] group : groups) {
            for (int r = group[0]; r <= group[1]; r++) {
                row.add(String.valueOf(counts.counts[r][0]));
                row.add(String.valueOf(counts.counts[r][1]));
            }
            row.add(String.valueOf(counts.sumRange(group[0], group[1])[2]));
        }
        return row;
    }

    public static String footerText() {
        return "الاستمارة من النسخة المحلية للمدرسة، اتعملت يوم " + new java.text.SimpleDateFormat("d/M/yyyy", java.util.Locale.US).format(new java.util.Date());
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

    // The paper takes the columns that the settings show, each keeping its title, note and check,
    // and is drawn again.
    public static void applyPaperSettings(SheetActivity activity, SheetSettings settings) {
        ArrayList<ColumnSpec> columns = new ArrayList<>();
        for (int i = 0; i < settings.columns.size(); i++) {
            if (i >= settings.selectedColumns.length || settings.selectedColumns[i] == 0) columns.add(settings.columns.get(i));
        }
        SheetData old = activity.sheetData;
        SheetData paper = new SheetData(columns);
        for (int i = 0; i < columns.size(); i++) {
            int k = old.columns.indexOf(columns.get(i));
            if (k < 0 || k >= old.columnTitles.length) continue;
            paper.columnTitles[i] = old.columnTitles[k];
            paper.columnNotes[i] = old.columnNotes[k];
            paper.checked[i] = old.checked[k];
        }
        activity.sheetData = paper;
        CryptoUtils.renderPaper(activity, paper);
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
    // The issuer seals it for this device's transport key, bound to the issuer's encoded key
    // (CryptoUtils.sealForIssuer's form).
    public static String unseal(String packet, KeyPair transportKeys, String issuerKey) throws Exception {
        try {
            return CryptoUtils.openSealed(new JSONObject(packet), transportKeys.getPrivate(), issuerKey);
        } catch (Exception e) {
            throw new Exception("ملف الترخيص المشفر مش معمول للجهاز ده أو اتعدّل بعد إصداره");
        }
    }

    // Checks a licence text's signature against the issuer key and its recipient against this
    // device's key, and returns the licence.
    // The text is {license, signature}: the licence's JSON text and the issuer's SHA256withECDSA
    // signature over it; the licence names its device ("device", the encoded key).
    public static JSONObject verifyLicense(String text, PublicKey issuerKey, PublicKey deviceKey) throws Exception {
        JSONObject signed;
        try {
            signed = new JSONObject(text);
        } catch (Exception e) {
            throw new Exception("ملف الترخيص مش مفهوم");
        }
        String license = signed.optString("license", "");
        String signature = signed.optString("signature", "");
        if (license.isEmpty() || signature.isEmpty()) throw new Exception("ملف الترخيص مش موقّع من جهة الإصدار");
        boolean valid;
        try {
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(issuerKey);
            verifier.update(license.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            valid = verifier.verify(android.util.Base64.decode(signature, android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) throw new Exception("توقيع ملف الترخيص غير صحيح. الملف مش صادر من جهة الإصدار أو اتعدّل");
        JSONObject payload = new JSONObject(license);
        if (!CryptoUtils.encodeKey(deviceKey).equals(payload.optString("device", ""))) throw new Exception("ملف الترخيص ده صادر لجهاز تاني");
        return payload;
    }

    // Takes the update feed's hidden-string table; nothing is decoded here.
    public static void prepare(int[] table) {
    }
}
