/*
 * Builds one of four background results for MainActivity, chosen by kind. run() writes either a
 * school budget-form spreadsheet (kind 1) or a bulk national-ID search report (any other kind),
 * and passes the bytes to handleExportResult. get() returns either a list of StudentRecord
 * class-transfer checks (kind 0) or per-student language-save status lines (any other kind). The
 * input and data fields are cast differently in each branch, so the constructor arguments must
 * match the kind that will run. Both get() bodies work through the loader from createApiClient
 * one student at a time, calling SchoolApiClient.throttle() before each student's read.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExportTask6 implements CallableTask, ResultCallback {
    /** Selects which body run() and get() execute; the fields below
     *  mean different things per kind — see each case. */
    public final int kind;
    /**
     * Owning screen: supplies the report loader, saved students and school display names, and
     * receives finished exports.
     */
    public final MainActivity activity;
    /**
     * A school key String for the budget export and for both get() bodies, or the batch ArrayList
     * for the bulk search report.
     */
    public final Serializable input;
    /**
     * The school JSONObject for the budget export, the ItemCollector for the bulk report, the
     * per-student change Map for kind 0, or the List of student keys for the language-save body.
     */
    public final Object data;

    @Override
    public void run() throws IOException, TransformerException, JSONException {
        // Only kind 1 has its own case; every other value, including 0, builds the bulk search
        // report.
        switch (kind) {
            case 1: {
            final JSONObject schoolJson = (JSONObject) data;
            final String schoolKey = (String) input;
                    List studentDetails = StudentJson.studentList;
                    // schoolMetadata may be absent, so every metadata read below is guarded by a
                    // null check.
                    JSONObject metadata = schoolJson.optJSONObject("schoolMetadata");
                    JSONObject json = schoolJson;
                    // Each field is read from json first; governorate and administration then fall
                    // back to schoolMetadata when that read is empty.
                    String governorate = json.optString("governorate", "").trim();
                    String administration = json.optString("administration", "").trim();
                    if (governorate.isEmpty() && metadata != null) governorate = metadata.optString("governorate", "").trim();
                    if (administration.isEmpty() && metadata != null) administration = metadata.optString("administration", "").trim();
                    String serial = json.optString("serial", "").trim();
                    String building = json.optString("building", "").trim();
                    String statistical = json.optString("statistical", "").trim();
                    String stage = json.optString("stage", "").trim();
                    String type = json.optString("type", "").trim();
                    String name = json.optString("name", "").trim();
                    if (metadata != null) {
                        if (serial.isEmpty()) metadata.optString("serial", "").getClass();
                        if (building.isEmpty()) metadata.optString("building", "").getClass();
                        if (statistical.isEmpty()) metadata.optString("statistical", "").getClass();
                        // stage and type take the metadata value only while still empty, so an
                        // earlier non-empty value wins.
                        if (stage.isEmpty()) stage = metadata.optString("stage", "").trim();
                        if (type.isEmpty()) type = metadata.optString("type", "").trim();
                    }
                    // The name comes from schoolIdentity when that object exists; otherwise from
                    // displaySchoolName, which defaults to the Arabic word for school followed by
                    // the school field.
                    if (name.isEmpty()) name = schoolJson.optJSONObject("schoolIdentity") == null ? schoolJson.optString("displaySchoolName", "مدرسة " + schoolJson.optString("school")) : CryptoUtils.schoolIdentityName(schoolJson.optJSONObject("schoolIdentity"));
                    ArrayList locationRows = new ArrayList();
                    // An empty governorate or administration prints a run of underscores instead
                    // of an empty value.
                    locationRows.add(CryptoUtils.buildRow(new String[][]{{"0", "المحافظة: " + (governorate.isEmpty() ? "__________" : governorate)}}));
                    locationRows.add(CryptoUtils.buildRow(new String[][]{{"0", "الإدارة: " + (administration.isEmpty() ? "__________" : administration)}}));
                    locationRows.add(CryptoUtils.buildRow(new String[][]{{"0", name}}));
                    locationRows.add(CryptoUtils.buildRow(new String[][]{{"0", "ميزانية أعداد التلاميذ"}}));
                    // Stage and type share one row as two separate cells.
                    locationRows.add(CryptoUtils.buildRow(new String[][]{{"0", "المرحلة: " + stage}, {"8", "التبعية: " + type}}));
                    // extraRows is built from the same school JSON. Only entries from index 4
                    // onward are appended, so a list of four or fewer rows adds nothing.
                    ArrayList extraDataRows = StudentJson.extraRows(schoolJson);
                    for (int i = 4; i < extraDataRows.size(); i++) {
                        locationRows.add((List) extraDataRows.get(i));
                    }
                    // Signature block: one row of four titles, then a second row under the same
                    // columns, then the issue date from CryptoUtils.currentDate().
                    locationRows.add(CryptoUtils.buildRow(new String[][]{{"0", "مسئول المعلومات"}, {"4", "لجنة مراجعة الاستمارة"}, {"7", "لجنة مراجعة الاستمارة"}, {"10", "مدير المدرسة"}}));
                    locationRows.add(CryptoUtils.buildRow(new String[][]{{"0", "الأمين"}, {"4", "الأمين"}, {"7", "الأمين"}, {"10", "الأمين"}}));
                    locationRows.add(CryptoUtils.buildRow(new String[][]{{"0", "تاريخ الإصدار: " + CryptoUtils.currentDate()}}));
                    Pattern pattern = SpreadsheetWriter.pattern;
                    // LinkedHashMap keeps the sheets in insertion order; this export has a single
                    // sheet.
                    LinkedHashMap sheets = new LinkedHashMap();
                    sheets.put("ميزانية المدرسة", locationRows);
                    String mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    // finishWorkbook receives both the built workbook and the sheet map, along
                    // with the budgetform layout. The file name combines the Arabic budget label with
                    // the school's display name and key.
                    activity.handleExportResult(SpreadsheetWriter.finishWorkbook(SpreadsheetWriter.buildWorkbook(sheets), "budgetform", sheets), LicenseUtils.buildFileName("ميزانية", activity.getSchoolDisplayName(schoolKey), schoolKey), mimeType);
                    return;
            }
            default: {
            final ArrayList batch = (ArrayList) input;
            final ItemCollector collector = (ItemCollector) data;
                    ArrayList rows = new ArrayList<List<String>>();
            int success = 0;
            // A candidate counts as verified only when it carries a record; candidates without one
            // still get a row below.
            for (Object item : collector.items) if (((Candidate) item).record != null) success++;
            rows.add(Arrays.asList("تقرير البحث المجمع عن الأرقام القومية", "ExampleSoft"));
            // Summary row: the not-attempted figure is batch size minus collector.total, so 10
            // numbers with a total of 7 gives 3. The dirty flag picks the stopped-early status
            // over the completed one.
            rows.add(Arrays.asList("أرقام في الدفعة", String.valueOf(batch.size()), "نتائج متحققة", UiHelper.concat("", success), "لم تتم المحاولة", String.valueOf(batch.size() - collector.total), "الحالة", collector.dirty ? "الدفعة توقفت قبل الآخر" : "اكتملت الدفعة"));
            rows.add(Arrays.asList("الرقم القومي", "الحالة", "الاسم", "كود الطالب", "الصف", "الفصل", "المدرسة", "ملاحظة"));
            // One row per collected candidate, in collection order. When the record is missing,
            // every data cell is empty and the note says an unverified result does not prove the
            // student is absent.
            for (Object item : collector.items) {
                Candidate candidate = (Candidate) item;
                JSONObject record = candidate.record;
                rows.add(Arrays.asList(
                        candidate.code,
                        candidate.label,
                        record == null ? "" : StudentJson.fullName(record),
                        record == null ? "" : FieldReader.first(record, "studentCode", "stdStudentId", "student_Code"),
                        record == null ? "" : FieldReader.first(record, "className", "acdYear", "_alphaGradeCode"),
                        record == null ? "" : FieldReader.first(record, "classNumber", "classNo", "_classCode"),
                        record == null ? "" : FieldReader.first(record, "schoolName", "schooL_NAME"),
                        record == null ? "النتيجة غير المتحققة ليست إثباتًا لعدم وجود التلميذ" : "استعلام قراءة فقط"
                ));
            }
            rows.add(Arrays.asList("ملاحظة: كل الصفوف أعلاه من قراءة الوزارة فقط، بدون أي إضافة أو تعديل. النتائج غير المتحققة لا تعني أن التلميذ غير موجود."));
            // The file name uses the currently selected school, not anything taken from the batch.
            activity.handleExportResult(SpreadsheetWriter.writeRows(rows), LicenseUtils.buildFileName("بحث مجمع", activity.getSchoolDisplayName(activity.selectedSchool), activity.selectedSchool), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    return;
            }
        }
    }

    @Override
    public Object get() throws UnsupportedEncodingException, InterruptedException {
        // Only kind 0 has its own case; any other kind, including 1, runs the language-save body.
        switch (kind) {
            case 0: {
            final String schoolKey = (String) input;
            final Map changesByStudent = (Map) data;
                    SchoolApiClient client = activity.createApiClient(schoolKey);
                    String url = client.baseUrl;
                    try {
                        // Plus signs are escaped to %2B first, because URLDecoder turns a bare +
                        // into a space. If decoding throws, the raw url is kept.
                        url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
                    } catch (Exception ignored) {
                    }
                    String normalizedUrl = SchoolApiClient.normalize(url);
                    // normalizedUrl and version are passed unchanged to every checkStudent call in
                    // the loop.
                    int version = client.version();
                    ArrayList records = new ArrayList();
                    // Caches that live for one call. classMembersByLevel maps a level to its
                    // class-number-to-member-set map and serves both current and target lookups.
                    // groupsByLevel holds each level's class numbers. addedByClass counts students
                    // already planned into each level|class slot during this run.
                    HashMap classMembersByLevel = new HashMap();
                    HashMap groupsByLevel = new HashMap<>();
                    HashMap addedByClass = new HashMap<>();
                    for (Map.Entry entry : (Set<Map.Entry>) changesByStudent.entrySet()) {
                        // Pauses before each student's read; the cached lookups below pause only
                        // when they actually fetch.
                        SchoolApiClient.throttle();
                        StudentRecord studentRecord = new StudentRecord();
                        studentRecord.name = "";
                        studentRecord.code = "";
                        studentRecord.classNo = "";
                        studentRecord.grade = "";
                        studentRecord.fields = new LinkedHashMap();
                        // The map key is the student key and the value holds that student's
                        // requested field changes, copied into a new LinkedHashMap.
                        studentRecord.name = (String) entry.getKey();
                        studentRecord.fields = new LinkedHashMap((Map) entry.getValue());
                        try {
                            studentRecord.json = client.fetchRecord(schoolKey, studentRecord.name);
                        } catch (Exception e) {
                            // On a failed read, the record keeps its empty fields, carries the
                            // error text in classNo and is still listed.
                            studentRecord.classNo = "قراءة الموقع فشلت: " + e.getMessage();
                            records.add(studentRecord);
                            continue;
                        }
                        // code receives the four-part name joined from the fetched record.
                        studentRecord.code = StudentEditUtils.joinName(StudentEditUtils.pickFields(studentRecord.json, "firstName", "fatherName", "gFatherName", "familyName"));
                        // checkStudent weighs the fetched record, the saved local copy and the
                        // requested fields. A non-empty error blocks any transfer for this
                        // student.
                        StudentDetails details = StudentEditUtils.checkStudent(studentRecord.json, activity.findStudent(schoolKey, studentRecord.name), studentRecord.fields, normalizedUrl, version, studentRecord.name);
                        studentRecord.details = details;
                        if (!details.error.isEmpty()) {
                            studentRecord.classNo = studentRecord.details.error;
                        } else {
                            StudentDetails seatPlan = studentRecord.details;
                            String targetLevel = seatPlan.levelKey;
                            String targetClass = seatPlan.classKey;
                            // An empty classKey means no class change is planned, so the record is
                            // listed without transfer checks.
                            if (!targetClass.isEmpty()) {
                                String currentLevel = StudentEditUtils.asString(studentRecord.json.opt("levelId"));
                                String currentClass = StudentEditUtils.asString(studentRecord.json.opt("classId"));
                                boolean alreadyInTarget = true;
                                // A move is any change in either class or level; selected mirrors
                                // that flag, so unchanged students stay unselected.
                                boolean moved = !targetClass.equals(currentClass) || !targetLevel.equals(currentLevel);
                                studentRecord.selected = moved;
                                if (moved) {
                                    try {
                                        List groups = (List) groupsByLevel.get(targetLevel);
                                        if (groups == null) {
                                            SchoolApiClient.throttle();
                                            groups = client.fetchGroups(schoolKey, targetLevel);
                                            groupsByLevel.put(targetLevel, groups);
                                        }
                                        // Class numbers are compared as Integer, so a non-numeric
                                        // classKey throws and is handled by the catch below.
                                        if (!groups.contains(Integer.valueOf(targetClass))) {
                                            studentRecord.classNo = "الفصل " + targetClass + " مش موجود في الصف ده";
                                        } else {
                                            Map currentClasses = (Map) classMembersByLevel.get(currentLevel);
                                            if (currentClasses == null) {
                                                SchoolApiClient.throttle();
                                                currentClasses = client.fetchClassMap(schoolKey, currentLevel);
                                                classMembersByLevel.put(currentLevel, currentClasses);
                                            }
                                            Set currentMembers = (Set) currentClasses.get(Integer.valueOf(currentClass));
                                            // The student must appear in the server's member set
                                            // for their current class; otherwise the move is
                                            // refused.
                                            if (currentMembers == null || !currentMembers.contains(studentRecord.name)) {
                                                studentRecord.classNo = "فصل التلميذ مش متطابق مع قايمة الفصول، النقل اتمنع";
                                            } else {
                                                Map targetClasses = (Map) classMembersByLevel.get(targetLevel);
                                                if (targetClasses == null) {
                                                    SchoolApiClient.throttle();
                                                    targetClasses = client.fetchClassMap(schoolKey, targetLevel);
                                                    classMembersByLevel.put(targetLevel, targetClasses);
                                                }
                                                Set targetMembers = (Set) targetClasses.get(Integer.valueOf(targetClass));
                                                // A target class missing from the map counts as zero
                                                // members.
                                                int targetCount = targetMembers == null ? 0 : targetMembers.size();
                                                if (targetMembers == null || !targetMembers.contains(studentRecord.name)) {
                                                    alreadyInTarget = false;
                                                }
                                                // Seats planned for earlier students in this loop
                                                // are added to the server count. For example, 48
                                                // members plus 2 planned gives a total of 50 before
                                                // slotMessage decides.
                                                String slotKey = targetLevel + "|" + targetClass;
                                                int added = addedByClass.containsKey(slotKey) ? ((Integer) addedByClass.get(slotKey)).intValue() : 0;
                                                int total = targetCount + added;
                                                String slotMessage = StudentEditUtils.slotMessage(total, alreadyInTarget);
                                                if (slotMessage.isEmpty()) {
                                                    // An accepted move reserves a seat by bumping the
                                                    // slot counter and notes the new size, so a total of
                                                    // 48 reads 49 of 50.
                                                    addedByClass.put(slotKey, Integer.valueOf(added + 1));
                                                    studentRecord.grade = "عدد الفصل بعد النقل " + (total + 1) + " من 50";
                                                } else {
                                                    studentRecord.classNo = slotMessage;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        String[][] fallbackMessages = StudentEditUtils.fallbackMessages;
                                        // Any failure in these lookups blocks this transfer with
                                        // one generic message; the exception text is not kept.
                                        studentRecord.classNo = "عدد الفصل غير متاح دلوقتي، النقل اتمنع";
                                    }
                                }
                            }
                        }
                        // Every student, accepted or refused, is returned in the map's iteration
                        // order.
                        records.add(studentRecord);
                    }
                    return records;
            }
            default: {
            final String schoolKey = (String) input;
            final List studentKeys = (List) data;
                    SchoolApiClient client = activity.createApiClient(schoolKey);
                    String url = client.baseUrl;
                    try {
                        url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
                    } catch (Exception ignored) {
                    }
                    String normalizedUrl = SchoolApiClient.normalize(url);
                    int version = client.version();
                    ArrayList results = new ArrayList();
                    // Keys are handled in list order, and each yields exactly one status line
                    // prefixed with a check mark, warning sign or cross.
                    for (String studentKey : (List<String>) studentKeys) {
                        SchoolApiClient.throttle();
                        JSONObject record;
                        try {
                            record = client.fetchRecord(schoolKey, studentKey);
                        } catch (Exception e) {
                            results.add("✗ " + studentKey + " قراءة فشلت: " + e.getMessage());
                            continue;
                        }
                        // The languages to save come only from the locally saved student;
                        // languageId1 and languageId2 are copied when non-empty.
                        JSONObject savedStudent = activity.findStudent(schoolKey, studentKey);
                        LinkedHashMap languages = new LinkedHashMap();
                        if (savedStudent != null) {
                            String lang1 = StudentEditUtils.asString(savedStudent.opt("languageId1"));
                            String lang2 = StudentEditUtils.asString(savedStudent.opt("languageId2"));
                            if (!lang1.isEmpty()) languages.put("lang1", lang1);
                            if (!lang2.isEmpty()) languages.put("lang2", lang2);
                        }
                        // With no saved language, nothing is sent and the student is reported as
                        // skipped.
                        if (languages.isEmpty()) {
                            results.add("⚠ " + studentKey + " مفيش لغة في النسخة المحفوظة، ما اتبعتش");
                        } else {
                            StudentDetails plan = StudentEditUtils.checkStudent(record, savedStudent, languages, normalizedUrl, version, studentKey);
                            if (!plan.error.isEmpty()) {
                                results.add("⚠ " + studentKey + " " + plan.error);
                            } else {
                                try {
                                    // Sends plan.request; an empty string from validateResponse is
                                    // treated as success, and any other text is reported as the
                                    // failure.
                                    String saveError = StudentEditUtils.validateResponse(client.fetchSaveResponse(schoolKey, plan.request));
                                    if (!saveError.isEmpty()) {
                                        results.add("✗ " + studentKey + " " + saveError);
                                    } else {
                                        // After a save, the record is read again and compared with
                                        // plan.source, so a change the server did not keep is
                                        // reported with the mismatch text.
                                        String mismatch = StudentEditUtils.findMismatch(plan.source, client.fetchRecord(schoolKey, studentKey));
                                        if (!mismatch.isEmpty()) {
                                            results.add("⚠ " + studentKey + " لسه مختلفة في: " + mismatch);
                                        } else {
                                            results.add("✓ " + studentKey + " اللغات اتحفظت");
                                        }
                                    }
                                } catch (Exception e) {
                                    // An exception from the save or the re-read becomes a failure
                                    // line with its message, and the loop goes on to the next key.
                                    results.add("✗ " + studentKey + " " + e.getMessage());
                                }
                            }
                        }
                    }
                    return results;
            }
        }
    }

    /**
     * General form: the caller picks kind and must pass input and data of the types that kind's
     * branch casts to, or a ClassCastException follows when it runs.
     */
    public ExportTask6(MainActivity activity, Serializable input, Object data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = input;
        this.data = data;
    }

    /**
     * Budget-form shortcut: fixes kind 1, with input as the school key and data as the school
     * JSON.
     */
    public ExportTask6(MainActivity activity, String input, JSONObject data) {
        this.kind = 1;
        this.activity = activity;
        this.data = data;
        this.input = input;
    }
}
