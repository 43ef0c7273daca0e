/*
 * The student sheet for editing in Excel: its column headers, a student's row as the export
 * writes it, the fingerprint that tells whether the record changed since the export, and the
 * label-to-code lookup of the coded columns.
 */
package app.school;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class StudentExport {
    // Column 0 is the code, 1 to 12 the editable fields and 13 the fingerprint.
    public static final List<String> exportHeaders = Arrays.asList("كود الطالب", "الاسم", "اسم الأم", "العنوان", "التليفون", "الموبايل", "الديانة", "حالة القيد", "الصف", "الفصل", "اللغة الأولى", "اللغة الثانية", "الدمج", "بصمة السجل");
    // {code, label} rows of the enrollment status.
    public static final String[][] statuses = {{"1", "مستجد"}, {"2", "باق للإعادة"}};
    // Statuses that must be the only change of their row; neither known status is one.
    public static final Set<String> heavyStatuses = Collections.emptySet();

    // The cells as the export writes them: coded fields as labels, the level by its name in
    // levelNames.
    public static List<String> rowValues(JSONObject s, LinkedHashMap<String, String> levelNames) throws NoSuchAlgorithmException {
        String mother = FieldReader.first(s, "motherFullName");
        if (mother.isEmpty()) mother = StudentEditUtils.joinName(StudentEditUtils.pickFields(s, "motherFirstName", "motherSecondName", "motherThirdName", "motherForthName"));
        String level = levelNames.get(FieldReader.first(s, "levelId"));
        String[] none = {};
        return Arrays.asList(FieldReader.first(s, "studentCode", "stdStudentId", "student_Code"),
            StudentEditUtils.joinName(StudentEditUtils.pickFields(s, "firstName", "fatherName", "gFatherName", "familyName")), mother,
            FieldReader.first(s, "address"), FieldReader.first(s, "phoneNumber"), FieldReader.first(s, "mobileNumber"),
            FieldReader.lookup(s, StudentEditUtils.religions, true, none, "religionId"), FieldReader.lookup(s, statuses, true, none, "statusId"),
            level == null ? "" : level, FieldReader.first(s, "classId"),
            FieldReader.lookup(s, StudentEditUtils.languages, true, none, "languageId1"), FieldReader.lookup(s, StudentEditUtils.languages, true, none, "languageId2"),
            FieldReader.lookup(s, StudentEditUtils.mergeOptions, true, none, "mergeId"), fingerprint(s));
    }

    // The first 16 hex digits of the SHA-256 of the record's editable raw values.
    public static String fingerprint(JSONObject s) throws NoSuchAlgorithmException {
        StringBuilder raw = new StringBuilder();
        for (String key : new String[]{"firstName", "fatherName", "gFatherName", "familyName", "motherFullName", "address", "phoneNumber", "mobileNumber", "religionId", "statusId", "levelId", "classId", "languageId1", "languageId2", "mergeId"}) {
            raw.append(FieldReader.first(s, key)).append('\u001f');
        }
        return HashUtils.sha256Hex(raw.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    // The code of the row whose label is label; null when none has it.
    public static String lookupCode(String[][] table, String label) {
        for (String[] row : table) if (row[1].equals(label)) return row[0];
        return null;
    }
}
