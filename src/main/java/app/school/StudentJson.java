/*
 * Reads a synced student: flattens its roster and detail objects into one record, and gives its
 * name, dates, guardian and grade, its rank for the boys/girls orders, and the title rows and
 * column headers of the Excel registers.
 */
package app.school;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class StudentJson {
    // Read but unused by its caller (a hidden string table); nothing is decoded here.
    public static final List studentList = Collections.emptyList();

    // One header per cell of a detailed register row, in the same order.
    public static final List<String> detailedColumns = Arrays.asList("كود الطالب", "اسم الطالب", "الرقم القومي", "تاريخ الميلاد", "النوع", "الديانة", "محل الميلاد", "الجنسية", "الصف", "الفصل", "نوع الدراسة", "المحافظة - الحي", "محل الإقامة", "صلة ولي الأمر", "وظيفة ولي الأمر", "اسم ولي الأمر", "الرقم القومي للأب", "اسم الأم", "الرقم القومي للأم", "العنوان", "الموبايل", "التليفون");

    // The top-level fields, then the detail's, then the roster's: the roster wins, so a trial
    // copy keeps its real code and class when its detail is masked.
    public static JSONObject details(JSONObject student) throws JSONException {
        JSONObject flat = new JSONObject();
        for (Iterator<String> it = student.keys(); it.hasNext();) {
            String key = it.next();
            if (!key.equals("roster") && !key.equals("detail")) flat.put(key, student.get(key));
        }
        for (String part : new String[]{"detail", "roster"}) {
            JSONObject source = student.optJSONObject(part);
            if (source == null) continue;
            for (Iterator<String> it = source.keys(); it.hasNext();) {
                String key = it.next();
                flat.put(key, source.get(key));
            }
        }
        return flat;
    }

    public static String fullName(JSONObject s) {
        String name = FieldReader.first(s, "studentName", "fullName", "name");
        return name.isEmpty() ? StudentEditUtils.joinName(StudentEditUtils.pickFields(s, "firstName", "fatherName", "gFatherName", "familyName")) : name;
    }

    public static String birthDate(JSONObject s) {
        return isoDate(FieldReader.first(s, "birthDate", "dateOfBirth", "birthdate"));
    }

    public static String entryDate(JSONObject s) {
        return isoDate(FieldReader.first(s, "entryDate", "admissionDate", "joinDate", "enrollmentDate"));
    }

    public static String guardianName(JSONObject s) {
        return FieldReader.first(s, "guardianName", "parentName", "fatherFullName");
    }

    public static String gradeOf(JSONObject s) {
        return FieldReader.first(s, "grade", "levelId");
    }

    // Boys first: 0 for the order's own gender, 1 for the other, 2 when unknown.
    public static int sortRank(JSONObject s, boolean boysFirst) {
        String gender = FieldReader.gender(s);
        if (gender.equals("ذكر")) return boysFirst ? 0 : 1;
        if (gender.equals("أنثى")) return boysFirst ? 1 : 0;
        return 2;
    }

    // Four title rows: governorate, administration, school and the sheet title.
    public static List<List<String>> sheetHeader(String title, JSONObject roster) {
        JSONObject meta = roster.optJSONObject("schoolMetadata");
        List<List<String>> rows = new ArrayList<>();
        rows.add(new ArrayList<>(Arrays.asList("المحافظة: " + (meta == null ? "" : meta.optString("governorate", "").trim()))));
        rows.add(new ArrayList<>(Arrays.asList("الإدارة: " + (meta == null ? "" : meta.optString("administration", "").trim()))));
        rows.add(new ArrayList<>(Arrays.asList("المدرسة: " + FieldReader.first(roster, "displaySchoolName", "school"))));
        rows.add(new ArrayList<>(Arrays.asList(title)));
        return rows;
    }

    // Birth date and age take three columns each (day, month, year under them); the grade
    // column is there only in the combined sheet.
    public static List<String> registerColumns(boolean combined) {
        List<String> columns = new ArrayList<>(Arrays.asList("م", "اسم التلميذ", "الرقم القومي", "تاريخ القيد", "تاريخ الميلاد", "", "", "السن في أول أكتوبر", "", "", "النوع", "الجنسية"));
        if (combined) columns.add("الصف");
        columns.addAll(Arrays.asList("الفصل", "اسم ولي الأمر", "وظيفة ولي الأمر", "الموبايل", "العنوان", "ملاحظات"));
        return columns;
    }

    // The pupil budget: a header row, one row a grade of the synced copy, then the school's total.
    // Columns: 0 grade, 1 classes, 2 pupils a class, 3 pupils, 4 boys, 5 girls, 6 Muslims, 7
    // Muslim boys, 8 Muslim girls, 9 Christians, 10 Christian boys, 11 Christian girls, 12 gender
    // unknown, 13 religion unknown.
    public static ArrayList<List<String>> buildBudgetRows(JSONObject school) {
        ArrayList<List<String>> rows = new ArrayList<>();
        rows.add(Arrays.asList("الصف", "عدد الفصول", "متوسط الكثافة", "جملة التلاميذ", "بنين", "بنات", "جملة المسلمين", "مسلم بنين", "مسلم بنات", "جملة المسيحيين", "مسيحى بنين", "مسيحى بنات", "نوع غير معروف", "ديانة غير معروفة"));
        int[] total = new int[13];
        java.util.HashSet<String> allClasses = new java.util.HashSet<>();
        for (java.util.Map.Entry<String, String> grade : JsonUtils.gradeNames(school).entrySet()) {
            org.json.JSONArray students = JsonUtils.studentsOfGrade(grade.getKey(), school);
            if (students.length() == 0) continue;
            int[] counts = new int[13];
            java.util.HashSet<String> classes = new java.util.HashSet<>();
            for (int i = 0; i < students.length(); i++) {
                JSONObject s;
                try {
                    s = details(students.getJSONObject(i));
                } catch (JSONException e) {
                    continue;
                }
                String classNo = FieldReader.first(s, "classNo", "classNumber");
                if (!classNo.isEmpty()) classes.add(classNo);
                String gender = FieldReader.gender(s);
                int g = gender.equals("ذكر") ? 0 : gender.equals("أنثى") ? 1 : -1;
                String religion = FieldReader.lookup(s, StudentEditUtils.religions, false, new String[]{"_religionDesc", "religionDesc", "religionName"}, "religionId", "religion");
                int column = religion.equals("مسلم") ? 6 : religion.equals("مسيحى") || religion.equals("مسيحي") ? 9 : -1;
                counts[2]++;
                if (g >= 0) counts[3 + g]++;
                else counts[11]++;
                if (column < 0) counts[12]++;
                else {
                    counts[column - 1]++;
                    if (g >= 0) counts[column + g]++;
                }
            }
            counts[0] = classes.size();
            for (String classNo : classes) allClasses.add(grade.getKey() + "/" + classNo);
            for (int c = 0; c < 13; c++) total[c] += counts[c];
            rows.add(budgetRow(grade.getValue().isEmpty() ? grade.getKey() : grade.getValue(), counts));
        }
        total[0] = allClasses.size();
        rows.add(budgetRow("جملة المدرسة", total));
        return rows;
    }

    // counts: 0 classes, 2 pupils, 3 boys, 4 girls, 5 Muslims, 6 and 7 Muslim boys and girls, 8
    // Christians, 9 and 10 Christian boys and girls, 11 gender unknown, 12 religion unknown.
    private static List<String> budgetRow(String grade, int[] counts) {
        List<String> row = new ArrayList<>();
        row.add(grade);
        row.add(String.valueOf(counts[0]));
        row.add(counts[0] == 0 ? "0" : String.valueOf(Math.round(counts[2] / (double) counts[0])));
        for (int c = 2; c < 13; c++) row.add(String.valueOf(counts[c]));
        return row;
    }

    // The budget form's rows: four title rows (governorate, administration, school, form title)
    // and the budget table under them.
    public static ArrayList extraRows(JSONObject school) {
        ArrayList rows = new ArrayList(sheetHeader("ميزانية أعداد التلاميذ", school));
        rows.addAll(buildBudgetRows(school));
        return rows;
    }

    // Keeps yyyy-MM-dd from a date or date-time text, so "2015-03-04T00:00:00" gives
    // "2015-03-04"; anything else gives "".
    private static String isoDate(String value) {
        return value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}.*") ? value.substring(0, 10) : "";
    }
}
