/*
 * The class register sheet screen, opened from the main activity (TaskRunnable 6). It keeps the
 * sheet's settings in its own preferences, the marked absences, the paper view's data, the active
 * filters and the page being shown, under a title and one scrolling area. Its pages: the sheet (the
 * week's grid, where a tapped day cell takes an absence, and the xlsx export and import), the paper
 * (the printable page, its column edits with undo, and its PDF) and the settings.
 */
package com.amintech.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.school.AbsenceClickListener;
import app.school.ArabicDateUtils;
import app.school.ColumnSpec;
import app.school.CryptoUtils;
import app.school.FieldReader;
import app.school.FileActionListener;
import app.school.JsonUtils;
import app.school.LessonEntry;
import app.school.LessonList;
import app.school.LicenseUtils;
import app.school.SettingsSaveTask;
import app.school.SheetAction;
import app.school.SheetActionTask;
import app.school.SheetCheckTask;
import app.school.SheetData;
import app.school.SheetModel;
import app.school.SheetOptionsClickListener;
import app.school.SheetSettings;
import app.school.SheetTouchListener;
import app.school.SheetUpdateTask;
import app.school.SpreadsheetWriter;
import app.school.StudentJson;
import app.school.UiFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Every piece of screen state is a public field, and the action, listener and task objects are
 * built with this activity. Redrawing follows one pattern: change a field, call rebuildList when
 * the rows could change, then call showPage on the current page.
 */
public class SheetActivity extends Activity {
    /**
     * Loaded from the private "sheet-settings" preferences. Its columns list is the master list
     * that columnShown, the grid and the reports read, and reload refills its rows list.
     */
    public SheetSettings settings;
    /**
     * The paper's columns with their titles, notes and checked flags. alignPaper and undo replace
     * it with a new object rather than editing it in place.
     */
    public SheetData sheetData;
    /**
     * The contents of absence.json, keyed by CryptoUtils.absenceKey, with "0", "1" or "2" as
     * values. It is an empty object when the file is missing or cannot be parsed.
     */
    public JSONObject absences = new JSONObject();
    /**
     * Keys of the form "grade:class". sheetPage marks a class button with a tick when its key is
     * in this set.
     */
    public final LinkedHashSet<String> activeFilters = new LinkedHashSet<>();
    /**
     * The week on screen, counted from 0. week() never lets it go below 0.
     */
    public int currentSheet;
    /**
     * Holds "sheet", "paper" or "settings". It is null only until the first showPage, and
     * markDirty treats null as "sheet".
     */
    public String currentPage;
    public final int defaultKind = 0;
    /**
     * Selects the report that exports and paper titles name. kindName maps 0 and 1 to themselves
     * and any other value to the third name.
     */
    public int reportKind = defaultKind;
    /**
     * The 0-based page of ROWS_PER_PAGE rows. page() clamps it, and rebuildList sets it back to 0
     * when the filtered list no longer reaches it.
     */
    public int pageNo;
    /**
     * Read by onCellSelected to name the column in the toast for a tapped cell that is not a day
     * cell.
     */
    public int selectedColumn;
    /**
     * The single scrolling area. showPage and paperPage swap its one child for each page.
     */
    public ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings must exist before sheetData, because the paper copies their column list.
        settings = new SheetSettings(getSharedPreferences("sheet-settings", Context.MODE_PRIVATE));
        // The paper view works on its own copy of the columns, so removing one there leaves the
        // settings' columns as they are.
        sheetData = new SheetData(new ArrayList<>(settings.columns));
        LinearLayout root = UiFactory.makeLinearLayout(this, 1);
        root.setBackgroundColor(-657670);
        TextView title = UiFactory.makeTextView(this, "كشف الفصل", 20.0f, -15243857, true);
        title.setPadding(UiFactory.dpToPx(this, 16), UiFactory.dpToPx(this, 14), UiFactory.dpToPx(this, 16), UiFactory.dpToPx(this, 10));
        root.addView(title);
        scrollView = new ScrollView(this);
        // A height of 0 with weight 1 makes the scroll area take all the space under the title, so
        // the title stays fixed while the page scrolls.
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(root);
        // This call must come after scrollView is created, because showPage puts the sheet page
        // into it.
        reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 71 brings back the workbook picked for import (SheetActionTask 10).
        if (requestCode == 71) {
            // A cancelled pick, or a result without a content address, is ignored with no message.
            if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
            // The stream is closed by try-with-resources, and the whole workbook is read into
            // memory before it is parsed.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                // importRows throws for a wrong template or an empty file, and that message ends
                // up in the toast below.
                importRows(SpreadsheetWriter.readRows(in.readAllBytes()));
            } catch (Exception e) {
                // An exception without a message still produces readable text instead of "null".
                showToast("الاستيراد فشل: " + (e.getMessage() == null ? "خطأ غير معروف" : e.getMessage()));
            }
        }
    }

    // The template's rows (SheetActionTask 11: name, grade, class, seat number) become the sheet's
    // rows for this school, kept in rows-<school>.json.
    public void importRows(List<List<String>> rows) throws Exception {
        // With no rows, the header is empty, so all four lookups give -1 and the template check
        // below throws.
        List<String> head = rows.isEmpty() ? new ArrayList<>() : rows.get(0);
        // Columns are found by their header text in the first row, so their order in the file does
        // not matter. When a header appears twice, indexOf takes the first one.
        int name = head.indexOf("اسم التلميذ"), grade = head.indexOf("الصف"), room = head.indexOf("الفصل"), seat = head.indexOf("رقم الجلوس");
        // All four headers are required, and a missing one rejects the whole file before anything
        // is written.
        if (name < 0 || grade < 0 || room < 0 || seat < 0) throw new Exception("الملف مش على نموذج بيانات التلاميذ");
        JSONArray stored = new JSONArray();
        // Skips the header row. rows is never empty at this point, because an empty list already
        // failed the header check.
        for (List<String> row : rows.subList(1, rows.size())) {
            // cell() gives "" for short rows, and rows with a blank name are skipped, so trailing
            // empty rows are not counted.
            String student = cell(row, name).trim();
            if (student.isEmpty()) continue;
            // The seat and class pass through number(), so a seat read as "12.0" is stored as
            // "12". The grade is stored as the number that levelOf gives.
            stored.put(new JSONObject().put("code", number(cell(row, seat))).put("name", student).put("level", levelOf(cell(row, grade))).put("class", number(cell(row, room))));
        }
        // A file that has only a header or only blank names is refused, and the earlier rows file
        // stays as it was.
        if (stored.length() == 0) throw new Exception("مفيش تلاميذ في الملف");
        // The file is named after the current school, so each import replaces that school's
        // previous one. loadRows then uses it in place of the synced students.
        Files.write(CryptoUtils.dataFile(this, "rows-" + JsonUtils.schoolCode + ".json").toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
        // reload reads the new file back, filters it and redraws the sheet page.
        reload();
        showToast("اتقرا " + stored.length() + " تلميذ");
    }

    static String cell(List<String> row, int index) {
        // An index past the end of a short row, or a null cell, reads as "".
        return index < row.size() && row.get(index) != null ? row.get(index) : "";
    }

    // A number cell as its digits ("1.0" from a numeric cell reads as 1).
    static String number(String text) {
        // Only a trailing dot followed by zeros is removed: "12.0" and "12.00" become "12", while
        // "12.50" keeps its decimals.
        String digits = ArabicDateUtils.toAsciiDigits(text).trim().replaceFirst("\\.0+$", "");
        int value = LessonList.extractNumber(digits);
        // A result of 99999, which this code treats as "no number", keeps the cleaned text as it
        // is. Any other value is rewritten in its plain form.
        return value == 99999 ? digits : String.valueOf(value);
    }

    // A grade as a number: "الأول", "الصف الثاني الابتدائي" or "3"; 0 when it reads as none.
    static int levelOf(String text) {
        String grade = ArabicDateUtils.normalizeArabic(text);
        // Drops the four-letter prefix "الصف" and any spaces after it.
        if (grade.startsWith("الصف")) grade = grade.substring(4).trim();
        // Drops the two-letter article, so the comparison below is made on the bare word.
        if (grade.startsWith("ال")) grade = grade.substring(2);
        int level = 0, matched = 0;
        for (Map.Entry<String, Integer> ordinal : ArabicDateUtils.ordinalNumbers.entrySet()) {
            String key = ordinal.getKey();
            // A key matches when it is the whole text or is followed by a space. The longest
            // matching key wins, so if keys "a" and "a b" both fit "a b c", the longer key's value
            // is taken.
            if ((grade.equals(key) || grade.startsWith(key + " ")) && key.length() > matched) {
                level = ordinal.getValue();
                matched = key.length();
            }
        }
        // An ordinal word takes priority over any digits in the same text.
        if (matched > 0) return level;
        int value = LessonList.extractNumber(grade);
        // Digits are the fallback, so "3" gives 3. Text with no number gives 0, which the sheet
        // treats as no grade.
        return value == 99999 ? 0 : value;
    }

    // Reads absence.json and the sheet's rows again and shows the sheet page.
    public void reload() {
        try {
            File file = CryptoUtils.dataFile(this, "absence.json");
            // A missing file starts the week with no marks.
            absences = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            // Unparseable JSON is also treated as no marks, and no message is shown.
            absences = new JSONObject();
        }
        // The rows are cleared first, so a failed load leaves an empty sheet rather than the old
        // rows.
        settings.rows.clear();
        try {
            settings.rows.addAll(loadRows());
        } catch (Exception e) {
            showToast("صفوف الكشف ما اتقرتش: " + e.getMessage());
        }
        // Filtering must come before drawing, because sheetPage reads the shown list.
        rebuildList();
        // Every reload lands on the sheet page, whatever page was open before.
        showPage("sheet");
    }

    // The imported rows of the school, else its synced students (the school that ActionRunnable 4
    // put in JsonUtils): grade by its order in the copy's grades, class by its number.
    ArrayList<LessonEntry> loadRows() throws Exception {
        ArrayList<LessonEntry> rows = new ArrayList<>();
        File imported = CryptoUtils.dataFile(this, "rows-" + JsonUtils.schoolCode + ".json");
        // When imported rows exist, they replace the synced students entirely.
        if (imported.exists()) {
            JSONArray stored = new JSONArray(new String(Files.readAllBytes(imported.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject row = stored.getJSONObject(i);
                // A stored row without a level reads as 0.
                rows.add(entry(row.optString("code"), row.optString("name"), row.optInt("level"), row.optString("class")));
            }
            return rows;
        }
        JSONObject school = JsonUtils.schoolJson;
        // With no school loaded, the sheet is simply empty and no error is raised.
        if (school == null) return rows;
        ArrayList<String> grades = new ArrayList<>();
        JSONObject gradeNames = school.optJSONObject("grades");
        // The grade list keeps the order that gradeNames.keys() yields, and that order decides
        // each grade's number below.
        for (Iterator<String> keys = gradeNames == null ? new ArrayList<String>().iterator() : gradeNames.keys(); keys.hasNext(); ) grades.add(keys.next());
        JSONArray students = school.optJSONArray("students");
        // A school with no students array skips the loop.
        for (int i = 0; students != null && i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i);
            // A missing detail or roster object is replaced by an empty one, so the lookups below
            // give "" instead of failing.
            JSONObject detail = student.optJSONObject("detail") == null ? new JSONObject() : student.optJSONObject("detail");
            JSONObject roster = student.optJSONObject("roster") == null ? new JSONObject() : student.optJSONObject("roster");
            String name = StudentJson.fullName(detail);
            // The name comes from the detail, and the roster's studentName is used only when the
            // detail gives none.
            rows.add(entry(student.optString("code"), name.isEmpty() ? FieldReader.first(roster, "studentName") : name,
                    grades.indexOf(student.optString("grade")) + 1, number(FieldReader.first(detail, "classNumber").isEmpty() ? FieldReader.first(roster, "classNumber") : FieldReader.first(detail, "classNumber"))));
        }
        return rows;
    }

    /**
     * Reuses LessonEntry as a sheet row. title mirrors the name and primary mirrors the level, the
     * class text sits in lessonName, and secondary holds the class as a number (99999 when it has
     * no digits).
     */
    static LessonEntry entry(String code, String name, int level, String room) {
        LessonEntry entry = new LessonEntry();
        entry.code = code;
        entry.name = name;
        entry.title = name;
        entry.lessonName = room;
        entry.level = level;
        entry.primary = level;
        entry.secondary = LessonList.extractNumber(room);
        return entry;
    }

    // Shows the page by name: "sheet", "paper" or "settings".
    public void showPage(String page) {
        // This is set before any drawing, so page() and markDirty redraw the same page.
        currentPage = page;
        if ("paper".equals(page)) {
            // The paper page is built by CryptoUtils.renderPaper and returns before the scroll
            // area is touched here.
            CryptoUtils.renderPaper(this, sheetData);
            return;
        }
        LinearLayout body = UiFactory.makeLinearLayout(this, 1);
        int pad = UiFactory.dpToPx(this, 12);
        body.setPadding(pad, 0, pad, pad);
        // Any name other than "settings" or "paper" falls through to the sheet page.
        if ("settings".equals(page)) settingsPage(body);
        else sheetPage(body);
        // The previous page's views are dropped before the new body goes in.
        scrollView.removeAllViews();
        scrollView.addView(body);
    }

    /**
     * Indexed through kindName, never directly.
     */
    static final String[] KIND_NAMES = {"كشف الأسابيع", "كشف المتوسط", "سجل الغياب"};
    // AbsenceClickListener keeps choice n as n - 1: 0 absent, 1 excused, 2 late; choice 0 clears.
    static final String[] ABSENCE_CHOICES = {"مسح العلامة", "غياب", "غياب بعذر", "تأخير"};
    /**
     * Indexed by the stored mark: "0" gives the first letter, "1" the second and "2" the third.
     */
    static final String[] MARKS = {"غ", "ع", "ت"};
    /**
     * Shared by the grid, the paper preview, the PDF pages and the paging buttons, so all of them
     * split the rows in the same places.
     */
    static final int ROWS_PER_PAGE = 20;

    // The week's register: the week and its days, the actions, the class filters, the columns'
    // row filters, and the grid whose day cells take an absence.
    void sheetPage(LinearLayout body) {
        int days = dayCount();
        body.addView(UiFactory.makeTextView(this, JsonUtils.schoolName, 15.0f, -15260362, true));
        // Shows the week's range from its first day to its last school day, for example day 0 to
        // day 4 when dayCount is 5.
        body.addView(UiFactory.makeTextView(this, ArabicDateUtils.weekName(currentSheet) + " • " + ArabicDateUtils.formatDayMonthYear(ArabicDateUtils.dayMillis(currentSheet, 0, settings))
                + " - " + ArabicDateUtils.formatDayMonthYear(ArabicDateUtils.dayMillis(currentSheet, days - 1, settings)), 13.0f, -10982029, false));
        body.addView(UiFactory.makeTextView(this, "التصدير: " + kindName(reportKind), 12.0f, -10982029, false));
        buttonRow(body, new String[]{"الأسبوع السابق", "الأسبوع التالي"}, new Runnable[]{() -> week(-1), () -> week(1)});
        buttonRow(body, new String[]{"الإعدادات", "الورقة", "تصدير Excel"}, new Runnable[]{new SheetActionTask(this, 14), new SheetActionTask(this, 12), new SheetActionTask(this, 6)});
        // Only the first report button sets reportKind directly and redraws. The other two go
        // through SheetActionTask.
        buttonRow(body, new String[]{"كشف الأسابيع", "كشف المتوسط", "سجل الغياب"}, new Runnable[]{() -> { reportKind = defaultKind; showPage("sheet"); }, new SheetActionTask(this, 21), new SheetActionTask(this, 24)});
        buttonRow(body, new String[]{"نموذج Excel", "استيراد Excel", "تحديث"}, new Runnable[]{new SheetActionTask(this, 11), new SheetActionTask(this, 10), new SheetActionTask(this, 1)});
        LessonList list = new LessonList();
        list.lessons.addAll(settings.rows);
        // Builds one row of class buttons for each grade present in the rows.
        for (Object level : list.sortedLevels()) {
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Runnable> actions = new ArrayList<>();
            for (Object room : list.lessonsForLevel((Integer) level)) {
                int number = LessonList.extractNumber((String) room);
                // A class with no number in its text gets no filter button.
                if (number == 99999) continue;
                // The label shows a tick when its "grade:class" key is in activeFilters, the same
                // key form the filter uses.
                labels.add(ArabicDateUtils.rowLabel((Integer) level) + " • فصل " + number + (activeFilters.contains(level + ":" + number) ? " ✓" : ""));
                actions.add(new SheetAction(this, (Integer) level, number, 1));
            }
            // Every class of a grade shares one row, each button taking an equal width.
            buttonRow(body, labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
        }
        // The loop is bounded by both lists, so a checked array shorter than the column list
        // cannot be indexed past its end.
        for (int i = 0; i < sheetData.columns.size() && i < sheetData.checked.length; i++) {
            // Only absence columns offer the "only those who have" check.
            if (!"absence".equals(sheetData.columns.get(i).key)) continue;
            int column = i;
            CheckBox only = new CheckBox(this);
            only.setText("بس اللي ليهم " + sheetData.columnTitles[i]);
            only.setChecked(sheetData.checked[i]);
            // The check change takes effect at once through SheetCheckTask, not when a button is
            // pressed.
            only.setOnCheckedChangeListener((view, checked) -> new SheetCheckTask(this, column, checked).run());
            body.addView(only);
        }
        // Shows the filtered count out of all loaded rows.
        body.addView(UiFactory.makeTextView(this, "التلاميذ: " + shown.size() + " من " + settings.rows.size(), 12.0f, -10982029, false));
        if (shown.isEmpty()) {
            body.addView(UiFactory.makeTextView(this, "مفيش تلاميذ في الكشف. اعمل مزامنة للمدرسة أو استورد نموذج Excel.", 13.0f, -10982029, false));
        } else {
            body.addView(grid());
            // Paging buttons appear only when there are more rows than fit on one page.
            if (shown.size() > ROWS_PER_PAGE) buttonRow(body, new String[]{"الصفحة السابقة", "الصفحة التالية"}, new Runnable[]{() -> page(-1), () -> page(1)});
        }
        if (settings.showAverages || settings.showAttendance) {
            int marks = 0;
            // Counts absent and excused marks for the week on screen. Late marks are not counted.
            for (LessonEntry entry : shown) marks += count(entry, currentSheet, 0) + count(entry, currentSheet, 1);
            // Rounded to two places, so 7 marks over 3 students gives 700 / 3 = 233.33, rounded to
            // 233, which is 2.33.
            if (settings.showAverages) body.addView(UiFactory.makeTextView(this, "متوسط الغياب للتلميذ: " + (shown.isEmpty() ? 0 : Math.round(marks * 100.0 / shown.size()) / 100.0), 12.0f, -10982029, false));
            // Students times school days minus marks, so 3 students over 5 days with 7 marks gives
            // 8.
            if (settings.showAttendance) body.addView(UiFactory.makeTextView(this, "أيام الحضور: " + (shown.size() * days - marks), 12.0f, -10982029, false));
        }
        buttonRow(body, new String[]{"لأعلى", "رجوع"}, new Runnable[]{new SheetActionTask(this, 8), new SheetActionTask(this, 18)});
    }

    void week(int step) {
        // There is no upper bound here, and weekCount grows to include any later week.
        currentSheet = Math.max(0, currentSheet + step);
        // The list is filtered again because the absence column's value depends on the week, and
        // that value drives the checked-column filter.
        rebuildList();
        showPage("sheet");
    }

    void page(int step) {
        // This is ceiling division: 45 rows give (45 + 19) / 20 = 3 pages, and 0 rows still count
        // as 1 page.
        int pages = Math.max(1, (shown.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        pageNo = Math.max(0, Math.min(pages - 1, pageNo + step));
        // Redraws whichever page is open, so the same buttons serve both the sheet and the paper.
        showPage(currentPage);
    }

    static String kindName(int kind) {
        // Any kind other than 0 or 1, negative ones included, maps to the last name, so the array
        // is never indexed out of range.
        return KIND_NAMES[kind == 0 ? 0 : kind == 1 ? 1 : 2];
    }

    void buttonRow(LinearLayout body, String[] labels, Runnable[] actions) {
        LinearLayout row = UiFactory.makeLinearLayout(this, 0);
        for (int i = 0; i < labels.length; i++) {
            // A width of 0 with weight 1 gives every button in the row an equal share, and -2 is
            // WRAP_CONTENT for the height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
            params.setMargins(UiFactory.dpToPx(this, 3), UiFactory.dpToPx(this, 4), UiFactory.dpToPx(this, 3), 0);
            row.addView(UiFactory.makeSheetButton(this, labels[i], i == 0, actions[i]), params);
        }
        body.addView(row);
    }

    // School days a week, from the first to the last weekday (Sunday to Thursday gives 5).
    int dayCount() {
        // Wraps across the end of the week: first day 6 and last day 3 give (3 - 6 + 7) % 7 + 1 =
        // 5. Equal first and last days give 1.
        return (settings.lastWeekday - settings.firstWeekday + 7) % 7 + 1;
    }

    // Weeks from the semester start to the end date, and at least up to the week on screen.
    int weekCount() {
        // 604800000 is the number of milliseconds in a week.
        long span = ArabicDateUtils.parseIsoDate(settings.endDate) - ArabicDateUtils.parseIsoDate(settings.semesterStart);
        // A 69-day span gives 69 / 7 rounded down, 9, plus 1, for 10 weeks. An end date before the
        // start still gives 1, and the result never falls below the week on screen, so reports of
        // kind 0 and 1 include that week.
        return Math.max(currentSheet + 1, (int) Math.max(1, span / 604800000L + 1));
    }

    String dayLabel(int week, int day) {
        // The formula keeps the weekday number in 1 to 7: with first day 7 and day 2 it gives (6 +
        // 2) % 7 + 1 = 2.
        return ArabicDateUtils.weekdayName((settings.firstWeekday - 1 + day) % 7 + 1) + " " + ArabicDateUtils.formatDayMonth(ArabicDateUtils.dayMillis(week, day, settings));
    }

    // The mark kept for a day: "0" absent, "1" excused, "2" late; "" when none.
    String mark(LessonEntry entry, int week, int day) {
        // A missing key reads as "", meaning no mark.
        return absences.optString(CryptoUtils.absenceKey(entry, week, day), "");
    }

    String markText(LessonEntry entry, int week, int day) {
        String mark = mark(entry, week, day);
        // Any stored value other than "0", "1" or "2" is shown blank.
        return mark.equals("0") ? MARKS[0] : mark.equals("1") ? MARKS[1] : mark.equals("2") ? MARKS[2] : "";
    }

    int count(LessonEntry entry, int week, int kind) {
        int marks = 0;
        // kind is compared as text, so kind 0 counts the days stored as "0".
        for (int day = 0; day < dayCount(); day++) if (mark(entry, week, day).equals(String.valueOf(kind))) marks++;
        return marks;
    }

    String value(LessonEntry entry, String key, int number) {
        // The number comes from the caller, so numbering follows the row's position in the shown
        // list.
        if ("index".equals(key)) return String.valueOf(number);
        if ("name".equals(key)) return entry.name;
        if ("seat".equals(key)) return entry.code;
        // The absence column's value is the absent plus excused days in the week on screen.
        if ("absence".equals(key)) return String.valueOf(count(entry, currentSheet, 0) + count(entry, currentSheet, 1));
        // Any unknown key, such as "remarks", gives an empty cell.
        return "";
    }

    String columnTitle(int index) {
        String name = index < settings.sectionNames.length ? settings.sectionNames[index] : "";
        // A custom section name wins. A missing or empty one falls back to the column's own title,
        // and index must be within the column list.
        return name == null || name.isEmpty() ? settings.columns.get(index).title : name;
    }

    boolean columnShown(int index) {
        // A column is shown when it is visible and its selectedColumns entry is 0. Columns beyond
        // the end of selectedColumns count as selected.
        return settings.columns.get(index).visible && (index >= settings.selectedColumns.length || settings.selectedColumns[index] == 0);
    }

    // The grid of the rows on this page: one cell a column, the absence column one cell a school
    // day. Its layout goes to LicenseUtils, where SheetTouchListener finds the tapped cell.
    HorizontalScrollView grid() {
        // Each cell holds the settings column, the day (-1 for a non-day column) and the width.
        // The absence column becomes one cell per school day, each with the column's full width.
        ArrayList<int[]> cells = new ArrayList<>();
        for (int i = 0; i < settings.columns.size(); i++) {
            if (!columnShown(i)) continue;
            ColumnSpec column = settings.columns.get(i);
            if ("absence".equals(column.key)) for (int day = 0; day < dayCount(); day++) cells.add(new int[]{i, day, column.width});
            else cells.add(new int[]{i, -1, column.width});
        }
        int first = pageNo * ROWS_PER_PAGE;
        // The last page can be partial: 45 rows on page index 2 give first 40 and count 5.
        int count = Math.max(0, Math.min(ROWS_PER_PAGE, shown.size() - first));
        float width = 0, top = 40, rowHeight = 24;
        for (int[] cell : cells) width += cell[2];
        float height = top + count * rowHeight;
        // These static fields carry the layout of the grid just drawn, for SheetTouchListener to
        // map a tap to a cell. They describe only the most recent grid.
        LicenseUtils.scaleX = width;
        LicenseUtils.scaleY = height;
        LicenseUtils.topOffset = top;
        LicenseUtils.rowHeight = rowHeight;
        LicenseUtils.firstRow = first;
        LicenseUtils.rowCount = count;
        LicenseUtils.columnStarts = new float[cells.size()];
        LicenseUtils.columnEnds = new float[cells.size()];
        LicenseUtils.rowSlots = new int[cells.size()];
        LicenseUtils.colSlots = new int[cells.size()];
        // The bitmap is drawn at twice the layout size for sharper text. Math.max(1, ...) avoids a
        // zero-size bitmap, which Bitmap.createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * 2)), Math.max(1, (int) (height * 2)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // From here on, drawing uses the unscaled units that the hit-test fields hold.
        canvas.scale(2f, 2f);
        canvas.drawColor(Color.WHITE);
        Paint line = new Paint();
        line.setColor(-3023381);
        line.setStyle(Paint.Style.STROKE);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(10f);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(UiFactory.loadFont(this, false));
        // Cells are laid out from the right edge leftwards, so the first column ends up on the
        // right.
        float right = width;
        for (int k = 0; k < cells.size(); k++) {
            int[] cell = cells.get(k);
            float left = right - cell[2];
            LicenseUtils.columnStarts[k] = left;
            LicenseUtils.columnEnds[k] = right;
            LicenseUtils.rowSlots[k] = cell[0];
            LicenseUtils.colSlots[k] = cell[1];
            canvas.drawRect(left, 0, right, top, line);
            // A non-day header has one centred title. A day header has two lines: the weekday and
            // its date.
            if (cell[1] < 0) canvas.drawText(columnTitle(cell[0]), (left + right) / 2, top / 2 + 4, text);
            else {
                canvas.drawText(ArabicDateUtils.weekdayName((settings.firstWeekday - 1 + cell[1]) % 7 + 1), (left + right) / 2, top / 2 - 3, text);
                canvas.drawText(ArabicDateUtils.formatDayMonth(ArabicDateUtils.dayMillis(currentSheet, cell[1], settings)), (left + right) / 2, top / 2 + 11, text);
            }
            for (int r = 0; r < count; r++) {
                LessonEntry entry = shown.get(first + r);
                float y = top + r * rowHeight;
                canvas.drawRect(left, y, right, y + rowHeight, line);
                // Row numbers continue across pages, so the first row on the third page is 41.
                String value = cell[1] < 0 ? value(entry, settings.columns.get(cell[0]).key, first + r + 1) : markText(entry, currentSheet, cell[1]);
                canvas.drawText(value, (left + right) / 2, y + rowHeight / 2 + 4, text);
            }
            right = left;
        }
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setAdjustViewBounds(true);
        view.setOnTouchListener(new SheetTouchListener(this, shown));
        HorizontalScrollView frame = new HorizontalScrollView(this);
        // The view's size in dp equals the drawing units, which keeps the recorded spans in step
        // with what is shown.
        frame.addView(view, new LinearLayout.LayoutParams(UiFactory.dpToPx(this, width), UiFactory.dpToPx(this, height)));
        // The sheet reads from the right: the row numbers and names show first.
        frame.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
        // After the first layout, the frame scrolls to its far right end. The listener removes
        // itself so later layouts do not pull the view back.
        frame.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(android.view.View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                v.removeOnLayoutChangeListener(this);
                frame.scrollTo(view.getWidth(), 0);
            }
        });
        return frame;
    }

    // The settings page: semester start, end date and periods (SettingsSaveTask), the school
    // week, the column groups, the display flags and each column's choice (SheetAction 0).
    void settingsPage(LinearLayout body) {
        body.addView(UiFactory.makeTextView(this, "إعدادات الكشف", 15.0f, -15260362, true));
        // Each field starts with the value currently saved. SettingsSaveTask reads all three when
        // the save button is tapped.
        EditText start = UiFactory.makeEditText(this, "بداية الترم (سنة-شهر-يوم)", settings.semesterStart, InputType.TYPE_CLASS_TEXT);
        EditText end = UiFactory.makeEditText(this, "آخر يوم في الكشف (سنة-شهر-يوم)", settings.endDate, InputType.TYPE_CLASS_TEXT);
        EditText periods = UiFactory.makeEditText(this, "عدد الحصص في اليوم", String.valueOf(settings.periodsPerDay), InputType.TYPE_CLASS_NUMBER);
        body.addView(start);
        body.addView(end);
        body.addView(periods);
        buttonRow(body, new String[]{"حفظ الإعدادات"}, new Runnable[]{new SettingsSaveTask(this, start, end, periods)});
        // The summary is drawn from the saved settings, so edits typed above show here only after
        // saving.
        body.addView(UiFactory.makeTextView(this, "الأسبوع الأول يبدأ " + ArabicDateUtils.weekdayName(settings.firstWeekday) + " " + ArabicDateUtils.formatDayMonthYear(ArabicDateUtils.parseIsoDate(settings.semesterStart))
                + "\nأيام الدراسة: من " + ArabicDateUtils.weekdayName(settings.firstWeekday) + " لـ " + ArabicDateUtils.weekdayName(settings.lastWeekday) + " (" + dayCount() + " أيام)"
                + "\nأول شهر: " + ArabicDateUtils.monthLabelAfter(0, settings) + " • الأعمدة في المجموعة: " + settings.columnGroupSize, 12.0f, -10982029, false));
        buttonRow(body, new String[]{"أسبوع 5 أيام", "أسبوع 6 أيام"}, new Runnable[]{new SheetActionTask(this, 22), new SheetActionTask(this, 23)});
        buttonRow(body, new String[]{"مجموعات 3 أعمدة", "مجموعات 4 أعمدة"}, new Runnable[]{new SheetActionTask(this, 19), new SheetActionTask(this, 20)});
        String[] flags = {"وضع صارم", "المتوسطات", "الحضور", "الختم", "الملاحظات", "قفل الخانات", "الملخص", "النسبة المئوية"};
        boolean[] values = {settings.strictMode, settings.showAverages, settings.showAttendance, settings.showStamp, settings.showRemarks, settings.lockCells, settings.showSummary, settings.showPercent};
        int[] codes = {2, 3, 4, 25, 26, 27, 28, 29};
        // The flags go in pairs, so the array length must stay even. codes[i] is the
        // SheetActionTask code for flags[i].
        for (int i = 0; i < flags.length; i += 2) {
            buttonRow(body, new String[]{flags[i] + (values[i] ? " ✓" : ""), flags[i + 1] + (values[i + 1] ? " ✓" : "")},
                    new Runnable[]{new SheetActionTask(this, codes[i]), new SheetActionTask(this, codes[i + 1])});
        }
        for (int i = 0; i < settings.columns.size(); i++) {
            String title = columnTitle(i);
            // The first choice shows the column (SheetAction kind 0 with 0) and the second hides
            // it (kind 0 with 1).
            SheetOptionsClickListener options = new SheetOptionsClickListener(this, title, new String[]{"يظهر في الكشف", "يتخفي من الكشف"},
                    new Runnable[]{new SheetAction(this, i, 0, 0), new SheetAction(this, i, 1, 0)});
            // The dialog is opened by calling onClick directly, with no view.
            buttonRow(body, new String[]{"العمود " + title + ": " + (columnShown(i) ? "ظاهر" : "مخفي")}, new Runnable[]{() -> options.onClick(null)});
        }
        buttonRow(body, new String[]{"رجوع"}, new Runnable[]{new SheetActionTask(this, 18)});
    }

    // Settings changed: they are kept, and the rows are filtered again.
    public void refreshSheet() {
        // The settings are saved first, then the list is filtered with them.
        saveSettings();
        rebuildList();
    }

    // The rows shown: the class filters (LessonList keys "grade:class"), then the paper
    // columns checked on the sheet page, which keep only rows with a value in that column.
    public final ArrayList<LessonEntry> shown = new ArrayList<>();

    public void rebuildList() {
        LessonList list = new LessonList();
        // Filtering starts from all rows each time, so filters never build on an earlier result.
        list.lessons.addAll(settings.rows);
        shown.clear();
        for (Object row : list.filterLessons(activeFilters, "")) {
            LessonEntry entry = (LessonEntry) row;
            boolean keep = true;
            for (int i = 0; i < sheetData.columns.size() && i < sheetData.checked.length; i++) {
                String value = value(entry, sheetData.columns.get(i).key, 1);
                // A row is dropped when any checked column is empty or "0" for it. For example, a
                // checked absence column removes students with no marks this week.
                if (sheetData.checked[i] && (value.isEmpty() || value.equals("0"))) keep = false;
            }
            if (keep) shown.add(entry);
        }
        // If a filter shrinks 45 rows to 10 while page index 2 is open, 40 is not below 10, so
        // paging goes back to the first page.
        if (pageNo * ROWS_PER_PAGE >= shown.size()) pageNo = 0;
    }

    // A change was made in an area: the settings that hold the column choices are kept, and the
    // page on screen is drawn again (the paper draws itself).
    public void markDirty(String area) {
        // A "filter" change is not saved, because activeFilters is not part of the settings.
        if (!"filter".equals(area)) saveSettings();
        // The paper is left alone here, because its own code redraws it.
        if (!"paper".equals(area)) showPage(currentPage == null ? "sheet" : currentPage);
    }

    // Before a paper column is removed: the columns then and the paper's titles and notes.
    final ArrayList<Object[]> undoStates = new ArrayList<>();

    public void saveUndoState(ArrayList snapshot) {
        // Stores a copy of the column list from before the removal, together with the SheetData
        // that was current.
        undoStates.add(new Object[]{new ArrayList<ColumnSpec>(snapshot), sheetData});
    }

    // The paper after a removal: its titles, notes and checks stay with their columns.
    public SheetData alignPaper() {
        // The new SheetData is built from the columns as they are after the removal.
        SheetData now = new SheetData(sheetData.columns);
        if (!undoStates.isEmpty()) {
            Object[] last = undoStates.get(undoStates.size() - 1);
            ArrayList before = (ArrayList) last[0];
            SheetData old = (SheetData) last[1];
            for (int i = 0; i < now.columns.size(); i++) {
                // Each remaining column looks up its old position. For example, when B is removed
                // from A, B, C, the column C at index 1 takes the title, note and check from old
                // index 2.
                int k = before.indexOf(now.columns.get(i));
                // Columns not found, or beyond the old arrays, keep the defaults of the new
                // SheetData.
                if (k < 0 || k >= old.columnTitles.length) continue;
                now.columnTitles[i] = old.columnTitles[k];
                now.columnNotes[i] = old.columnNotes[k];
                now.checked[i] = old.checked[k];
            }
        }
        sheetData = now;
        return now;
    }

    // Takes back the last column removal.
    public void undo() {
        // With nothing to undo, nothing happens.
        if (undoStates.isEmpty()) return;
        Object[] last = undoStates.remove(undoStates.size() - 1);
        SheetData old = (SheetData) last[1];
        SheetData back = new SheetData((ArrayList<ColumnSpec>) last[0]);
        // The saved list is the one from before the removal, so titles, notes and checks line up
        // by the same index.
        for (int i = 0; i < back.columnTitles.length && i < old.columnTitles.length; i++) {
            back.columnTitles[i] = old.columnTitles[i];
            back.columnNotes[i] = old.columnNotes[i];
            back.checked[i] = old.checked[i];
        }
        sheetData = back;
        // The list is filtered again because the restored checks can bring back rows or remove
        // them.
        rebuildList();
        CryptoUtils.renderPaper(this, sheetData);
    }

    // A tapped day cell asks for the absence (AbsenceClickListener); other cells name the row.
    public void onCellSelected(LessonEntry entry, int slot) {
        // A negative slot means a non-day cell, which only shows a toast with the row's name and
        // the column title.
        if (slot < 0) {
            showToast(entry.name + " • " + columnTitle(selectedColumn));
            return;
        }
        // While lockCells is set, no mark can be changed from the grid.
        if (settings.lockCells) {
            showToast("الخانات مقفولة من الإعدادات");
            return;
        }
        new AlertDialog.Builder(this).setTitle(entry.name + " • " + dayLabel(currentSheet, slot)).setItems(ABSENCE_CHOICES, new AbsenceClickListener(this, entry, slot)).show();
    }

    // Writes the settings as one JSON object, and the columns through persistColumns.
    public void saveSettings() {
        SheetSettings s = settings;
        // The settings are normalised before they are written, so the stored JSON holds the
        // normalised values.
        s.normalizeSettings();
        try {
            JSONObject json = new JSONObject().put("periodsPerDay", s.periodsPerDay).put("firstWeekday", s.firstWeekday).put("lastWeekday", s.lastWeekday).put("columnGroupSize", s.columnGroupSize)
                    .put("semesterStart", s.semesterStart).put("startDate", s.startDate).put("endDate", s.endDate)
                    .put("selectedColumns", new JSONArray(s.selectedColumns)).put("sectionNames", new JSONArray(s.sectionNames))
                    .put("strictMode", s.strictMode).put("showAverages", s.showAverages).put("showAttendance", s.showAttendance).put("showStamp", s.showStamp)
                    .put("showRemarks", s.showRemarks).put("lockCells", s.lockCells).put("showSummary", s.showSummary).put("showPercent", s.showPercent);
            // apply() writes in the background, so a failure to write is not reported here.
            s.prefs.edit().putString("settings", json.toString()).apply();
        } catch (Exception e) {
            showToast("الإعدادات ما اتحفظتش: " + e.getMessage());
        }
        // The columns are persisted even when building the settings JSON failed.
        s.persistColumns();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // The report's rows, a header first: kind 0 the absences of each week, kind 1 the totals and
    // the weekly average, any other kind the marks of the week on screen.
    public ArrayList<ArrayList<String>> buildRows(int kind) {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        ArrayList<String> head = new ArrayList<>();
        // The week and day counts are computed once, so the header and the rows agree.
        int weeks = weekCount(), days = dayCount();
        for (int i = 0; i < settings.columns.size(); i++) {
            if (!columnShown(i)) continue;
            if (!"absence".equals(settings.columns.get(i).key)) head.add(columnTitle(i));
            else if (kind == 0) for (int w = 0; w < weeks; w++) head.add(ArabicDateUtils.weekName(w));
            else if (kind == 1) {
                head.add("أيام الغياب");
                head.add("بعذر");
                head.add("تأخير");
                head.add("متوسط الأسبوع");
                if (settings.showPercent) head.add("النسبة");
            } else for (int d = 0; d < days; d++) head.add(dayLabel(currentSheet, d));
        }
        rows.add(head);
        // The rows come from the filtered list, so class filters and checked columns also apply to
        // exports.
        for (int n = 0; n < shown.size(); n++) {
            LessonEntry entry = shown.get(n);
            ArrayList<String> row = new ArrayList<>();
            for (int i = 0; i < settings.columns.size(); i++) {
                if (!columnShown(i)) continue;
                String key = settings.columns.get(i).key;
                if (!"absence".equals(key)) row.add(value(entry, key, n + 1));
                else if (kind == 0) for (int w = 0; w < weeks; w++) row.add(String.valueOf(count(entry, w, 0) + count(entry, w, 1)));
                else if (kind == 1) {
                    int absent = 0, excused = 0, late = 0;
                    for (int w = 0; w < weeks; w++) {
                        absent += count(entry, w, 0);
                        excused += count(entry, w, 1);
                        late += count(entry, w, 2);
                    }
                    // The absence-days column includes excused days, and excused days also get a
                    // column of their own.
                    row.add(String.valueOf(absent + excused));
                    row.add(String.valueOf(excused));
                    row.add(String.valueOf(late));
                    // The weekly average is rounded to two places: 7 days over 10 weeks gives 0.7.
                    row.add(String.valueOf(Math.round((absent + excused) * 100.0 / weeks) / 100.0));
                    // The percent is over all school days, so 7 days over 10 weeks of 5 days gives
                    // 14%.
                    if (settings.showPercent) row.add(Math.round((absent + excused) * 100.0 / (weeks * days)) + "%");
                } else for (int d = 0; d < days; d++) row.add(markText(entry, currentSheet, d));
            }
            rows.add(row);
        }
        return rows;
    }

    // The last exported rows of a kind, kept in report-<kind>.json.
    public void storeRows(int kind, ArrayList<ArrayList<String>> rows) {
        try {
            // Overwrites the earlier file of the same kind.
            Files.write(CryptoUtils.dataFile(this, "report-" + kind + ".json").toPath(), new JSONArray(rows).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            showToast("الكشف ما اتحفظش: " + e.getMessage());
        }
    }

    // One sheet named for the kind; the name column is the wide one.
    public ArrayList<SheetModel> buildSheet(int kind, ArrayList<ArrayList<String>> rows) {
        // Expects the header that buildRows always puts first.
        List<String> head = rows.get(0);
        float[] widths = new float[head.size()];
        // A column whose header matches the title of settings column 1 gets width 34, and every
        // other column gets 12.
        for (int i = 0; i < widths.length; i++) widths[i] = head.get(i).equals(columnTitle(1)) ? 34f : 12f;
        ArrayList<SheetModel> sheets = new ArrayList<>();
        sheets.add(new SheetModel(kindName(kind), rows, widths, true, head.size(), rows.size()));
        return sheets;
    }

    public void exportSheet() {
        // Runs the task at once, on the calling thread.
        new SheetActionTask(this, 0).run();
    }

    // The paper as a PDF: A4 landscape pages of the rows shown (PdfDocument), saved and offered.
    public void exportPaper() {
        try {
            PdfDocument document = new PdfDocument();
            // Uses the same page count as page(), so the PDF has as many pages as the preview can
            // show.
            int pages = Math.max(1, (shown.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
            for (int p = 0; p < pages; p++) {
                // 842 by 595 points is an A4 page in landscape.
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(842, 595, p + 1).create());
                drawPaper(page.getCanvas(), sheetData, p);
                document.finishPage(page);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The document must be written before close(), which releases its pages.
            document.writeTo(out);
            document.close();
            // The PDF is saved in memory first and only then handed to saveFile.
            saveFile(out.toByteArray(), "كشف-الفصل.pdf", "application/pdf");
        } catch (Exception e) {
            showToast("الورقة ما اتعملتش: " + (e.getMessage() == null ? "خطأ غير معروف" : e.getMessage()));
        }
    }

    // One paper page (842 x 595): the school and the week, the paper's columns with their titles
    // and notes (the absence column one column a school day), the rows of that page, and the
    // remarks column, the summary and the stamp box that the settings ask for.
    public void drawPaper(Canvas canvas, SheetData data, int page) {
        canvas.drawColor(Color.WHITE);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(UiFactory.loadFont(this, true));
        text.setTextAlign(Paint.Align.RIGHT);
        text.setTextSize(14f);
        // Right-aligned at x = 812, leaving a 30-point margin on the right.
        canvas.drawText("كشف الفصل • " + JsonUtils.schoolName + (JsonUtils.administration.isEmpty() ? "" : " • " + JsonUtils.administration), 812, 40, text);
        text.setTextSize(10f);
        canvas.drawText(kindName(reportKind) + " • " + ArabicDateUtils.weekName(currentSheet) + " • " + ArabicDateUtils.formatDayMonthYear(ArabicDateUtils.dayMillis(currentSheet, 0, settings)), 812, 58, text);
        ArrayList<String[]> cells = new ArrayList<>();
        ArrayList<Float> widths = new ArrayList<>();
        for (int i = 0; i < data.columns.size(); i++) {
            ColumnSpec column = data.columns.get(i);
            // Short title or note arrays fall back to the column's own title and an empty note.
            String title = i < data.columnTitles.length ? data.columnTitles[i] : column.title;
            String note = i < data.columnNotes.length ? data.columnNotes[i] : "";
            if ("absence".equals(column.key)) {
                for (int d = 0; d < dayCount(); d++) {
                    // For a day cell, the second line holds the weekday and date, the note moves
                    // to the third line, and slot 3 holds the day index.
                    cells.add(new String[]{column.key, title, ArabicDateUtils.weekdayName((settings.firstWeekday - 1 + d) % 7 + 1) + " " + ArabicDateUtils.formatDayMonth(ArabicDateUtils.dayMillis(currentSheet, d, settings)), String.valueOf(d), note});
                    widths.add((float) column.width);
                }
            } else {
                // For a non-day cell, the note goes on the second line and the day is -1.
                cells.add(new String[]{column.key, title, note, "-1", ""});
                widths.add((float) column.width);
            }
        }
        if (settings.showRemarks) {
            // The remarks column adds a fixed 90 units. value() returns nothing for it, so its
            // cells stay blank for handwriting.
            cells.add(new String[]{"remarks", "ملاحظات", "", "-1", ""});
            widths.add(90f);
        }
        float total = 0;
        for (float w : widths) total += w;
        // The widths are scaled to fill 782 points between the two margins: a total of 391 gives a
        // scale of 2. A total of 0 falls back to a scale of 1.
        float scale = total <= 0 ? 1 : 782f / total;
        Paint line = new Paint();
        line.setStyle(Paint.Style.STROKE);
        line.setColor(Color.DKGRAY);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(UiFactory.loadFont(this, false));
        float top = 70, head = 46, rowHeight = 22;
        int first = page * ROWS_PER_PAGE;
        int count = Math.max(0, Math.min(ROWS_PER_PAGE, shown.size() - first));
        float right = 812;
        for (int k = 0; k < cells.size(); k++) {
            String[] cell = cells.get(k);
            float left = right - widths.get(k) * scale;
            canvas.drawRect(left, top, right, top + head, line);
            canvas.drawText(cell[1], (left + right) / 2, top + 14, text);
            canvas.drawText(cell[2], (left + right) / 2, top + 28, text);
            canvas.drawText(cell[4], (left + right) / 2, top + 42, text);
            for (int r = 0; r < count; r++) {
                LessonEntry entry = shown.get(first + r);
                float y = top + head + r * rowHeight;
                canvas.drawRect(left, y, right, y + rowHeight, line);
                // Reads back the day index stored in the cell as text.
                int day = Integer.parseInt(cell[3]);
                String value = day >= 0 ? markText(entry, currentSheet, day) : value(entry, cell[0], first + r + 1);
                canvas.drawText(value, (left + right) / 2, y + 15, text);
            }
            right = left;
        }
        // The summary line sits 24 points below the last row of this page.
        float bottom = top + head + count * rowHeight + 24;
        text.setTextAlign(Paint.Align.RIGHT);
        if (settings.showSummary) {
            int marks = 0;
            // The count covers every shown row for the week, not only the rows on this page.
            for (LessonEntry entry : shown) marks += count(entry, currentSheet, 0) + count(entry, currentSheet, 1);
            canvas.drawText("عدد التلاميذ: " + shown.size() + " • أيام الغياب في الأسبوع: " + marks, 812, bottom, text);
        }
        if (settings.showStamp) {
            // The stamp box sits at a fixed place in the lower left, whatever the number of rows.
            canvas.drawRect(30, 500, 150, 570, line);
            text.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("ختم المدرسة", 90, 540, text);
        }
        text.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("صفحة " + (page + 1), 30, 585, text);
    }

    // The paper page: a preview of the page, each paper column's title, note and removal (with
    // its undo), and the PDF export.
    public void paperPage(SheetData data) {
        // Set here as well, so page() redraws the paper when this method is called directly.
        currentPage = "paper";
        LinearLayout body = UiFactory.makeLinearLayout(this, 1);
        int pad = UiFactory.dpToPx(this, 12);
        body.setPadding(pad, 0, pad, pad);
        body.addView(UiFactory.makeTextView(this, "الورقة • " + kindName(reportKind) + " • صفحة " + (pageNo + 1), 15.0f, -15260362, true));
        Bitmap bitmap = Bitmap.createBitmap(842, 595, Bitmap.Config.ARGB_8888);
        // The preview shows the page at pageNo, drawn in the same way as the PDF page.
        drawPaper(new Canvas(bitmap), data, pageNo);
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(bitmap);
        preview.setAdjustViewBounds(true);
        body.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonRow(body, new String[]{"تصدير PDF", "تصدير Excel", "رجوع للكشف"}, new Runnable[]{new SheetActionTask(this, 7), new SheetActionTask(this, 13), new SheetActionTask(this, 5)});
        if (shown.size() > ROWS_PER_PAGE) buttonRow(body, new String[]{"الصفحة السابقة", "الصفحة التالية"}, new Runnable[]{() -> page(-1), () -> page(1)});
        // The undo button appears only when a removal is stored.
        if (!undoStates.isEmpty()) buttonRow(body, new String[]{"تراجع عن شيل العمود"}, new Runnable[]{this::undo});
        for (int i = 0; i < data.columns.size(); i++) {
            int column = i;
            LinearLayout card = UiFactory.makeTitledCard(this, "العمود " + (i + 1) + ": " + data.columnTitles[i], data.columnNotes[i]);
            EditText title = UiFactory.makeEditText(this, "عنوان العمود", data.columnTitles[i], InputType.TYPE_CLASS_TEXT);
            EditText note = UiFactory.makeEditText(this, "ملاحظة تحت العنوان", data.columnNotes[i], InputType.TYPE_CLASS_TEXT);
            card.addView(title);
            card.addView(note);
            // The lambdas read the fields' text when a button is tapped, not when the card is
            // built.
            buttonRow(card, new String[]{"غيّر العنوان", "غيّر الملاحظة", "شيل العمود"}, new Runnable[]{
                    () -> new SheetUpdateTask(this, column, title.getText().toString(), 2).run(),
                    () -> new SheetUpdateTask(this, column, note.getText().toString(), 3).run(),
                    () -> new SheetUpdateTask(this, new ArrayList<>(sheetData.columns), column).run()});
            // Finds the paper column in the settings list, giving -1 when it is absent there. In
            // that case no hide button is added.
            int setting = settings.columns.indexOf(data.columns.get(i));
            if (setting >= 0) buttonRow(card, new String[]{"إخفاء العمود"}, new Runnable[]{new SheetAction(this, setting, 1, 2)});
            body.addView(card);
        }
        // The columns that the settings hide come back from here (SheetAction's paper kind).
        for (int i = 0; i < settings.columns.size(); i++) {
            // Lists every column the settings hide, each with a button that shows it again.
            if (!columnShown(i)) buttonRow(body, new String[]{"إظهار العمود " + columnTitle(i)}, new Runnable[]{new SheetAction(this, i, 0, 2)});
        }
        buttonRow(body, new String[]{"الورقة الافتراضية", "رجوع"}, new Runnable[]{new SheetActionTask(this, 17), new SheetActionTask(this, 18)});
        scrollView.removeAllViews();
        scrollView.addView(body);
    }

    // Writes the file to the exports folder and offers to open it or share it (FileActionListener).
    public void saveFile(byte[] bytes, String name, String mimeType) {
        try {
            File folder = new File(getCacheDir(), "exports");
            // mkdirs does nothing when the folder already exists.
            folder.mkdirs();
            // A file with the same name replaces the previous export.
            File file = new File(folder, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            // Choice 0 opens the file and choice 1 shares or prints it. Closing the dialog leaves
            // the file in place.
            new AlertDialog.Builder(this).setTitle("الملف اتحفظ").setMessage(name)
                    .setPositiveButton("فتح", new FileActionListener(this, file, mimeType, 0))
                    .setNeutralButton("مشاركة أو طباعة", new FileActionListener(this, file, mimeType, 1))
                    .setNegativeButton("إغلاق", null).show();
        } catch (Exception e) {
            showToast("الحفظ فشل: " + e.getMessage());
        }
    }

    // The file's address in the app's exports provider (content://<package>.exports/<name>).
    public Uri uriFor(File file) {
        // Only the file name goes into the address, and Uri.encode escapes Arabic letters and
        // spaces so the path stays valid.
        return Uri.parse("content://" + getPackageName() + ".exports/" + Uri.encode(file.getName()));
    }
}
