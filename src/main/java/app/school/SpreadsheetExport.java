/*
 * Serves three steps of a weekly attendance screen and its export, chosen by which interface
 * method is called. get() builds the school screen from a CachedBatch snapshot and merges the
 * roster absences for the week. accept() takes that fetched result, caches it and renders the
 * page. run() writes a spreadsheet of the selected students. The constructor chosen decides what
 * source holds: run() needs the ValidationResult one, while get() and accept() need a CachedBatch
 * one.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SpreadsheetExport implements CallableTask, ResultConsumer, ResultCallback {
    public final int week;
    public final Object source;
    public final MainActivity activity;
    public final String className;
    public final Map absences;
    public final boolean refresh;

    @Override
    public void run() throws Exception {
        ValidationResult roster = (ValidationResult) source;
        if (!activity.selectedSchool.equals(className)) throw new Exception("المدرسة النشطة اتغيرت");
        ArrayList students = roster.items;
        Set selected = activity.selectedCodes;
        Map displayedAbsenceDays = activity.absenceDays;
        Map recordsByCode = LicenseUtils.indexByCode(students);
        // Every selected code must exist in the roster; an empty or stale selection stops the
        // export with a message.
        if (selected.isEmpty() || !recordsByCode.keySet().containsAll(selected)) throw new Exception("حدد التلاميذ المطلوب تصديرهم أولًا");
        ArrayList rows = new ArrayList();
        rows.add(LicenseUtils.headerRow(className, absences, week, refresh));
        rows.add(Arrays.asList("مسلسل", "كود التلميذ", "اسم التلميذ", "عدد أيام الغياب"));
        // index counts only exported rows, so with students A, B, C and only A and C selected, the
        // serial numbers are 1 and 2.
        int index = 0;
        for (Object itemValue : students) {
            PendingRequest item = (PendingRequest) itemValue;
            StudentInfo student = item.session;
            String code = student.code;
            if (!selected.contains(code)) continue;
            // Days shown on screen take priority; otherwise attempts is used, and a null attempts
            // value becomes an empty cell.
            String days = displayedAbsenceDays.containsKey(code) ? (String) displayedAbsenceDays.get(code) : (item.attempts == null ? "" : item.attempts.toString());
            rows.add(Arrays.asList(++index + "", code, student.name, days));
        }
        activity.handleExportResult(SpreadsheetWriter.writeRows(rows),
            LicenseUtils.buildFileName(UiHelper.concat("غياب أسبوع ", week), activity.getSchoolDisplayName(className), className),
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    @Override
    public void accept(Object value) {
        CachedBatch snapshot = (CachedBatch) source;
        Map roster = (LinkedHashMap) absences;
        ValidationResult fetched = (ValidationResult) value;
        // Unless refreshing, a result whose snapshot is no longer the cached one for this school
        // is dropped without rendering.
        if (!refresh && activity.getCachedSchool(className) != snapshot) return;
        MapListPair class_absences = activity.absenceBySchool.get(className);
        // The result is cached under className and week only when the roster keys still equal the
        // keys of the stored absence entry.
        if (class_absences != null && roster.keySet().equals(class_absences.map.keySet())) activity.fieldsByKey.computeIfAbsent(className, new RecordFactory(2)).put(week, fetched);
        activity.renderAttendancePage(className, roster, week, fetched, 0, 20, refresh);
    }

    @Override
    public Object get() {
        LinkedHashMap roster = (LinkedHashMap) absences;
        ProfileSnapshot data = activity.createSchoolScreen(className, (CachedBatch) source, refresh);
        return JsonUtils.mergeAbsences(roster, week, data);
    }

    public SpreadsheetExport(int week, ValidationResult source, MainActivity activity, String className, Map absences, boolean refresh) {
        this.activity = activity;
        this.className = className;
        this.absences = absences;
        this.week = week;
        this.refresh = refresh;
        this.source = source;
    }

    public SpreadsheetExport(MainActivity activity, LinkedHashMap absences, int week, String className, CachedBatch source, boolean refresh) {
        this.activity = activity;
        this.absences = absences;
        this.week = week;
        this.className = className;
        this.source = source;
        this.refresh = refresh;
    }

    public SpreadsheetExport(MainActivity activity, boolean refresh, String className, CachedBatch source, LinkedHashMap absences, int week) {
        this.activity = activity;
        this.refresh = refresh;
        this.className = className;
        this.source = source;
        this.absences = absences;
        this.week = week;
    }
}
