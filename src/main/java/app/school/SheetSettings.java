/*
 * The class register sheet's settings: its columns and rows, the periods and school days of a
 * week, the semester dates, the per-column choices and the display flags. It reads itself from the
 * sheet's preferences, where "settings" holds the values as one JSON object and "columns" the
 * columns as a JSON array; persistColumns writes the columns and SheetActivity.saveSettings the
 * rest. With no stored columns it starts from ArabicDateUtils.defaultColumns.
 */
package app.school;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public final class SheetSettings {
    public final SharedPreferences prefs;
    public final ArrayList<ColumnSpec> columns = new ArrayList<>();
    public final ArrayList<LessonEntry> rows = new ArrayList<>();
    public int periodsPerDay;
    public int firstWeekday;
    public int lastWeekday;
    public int columnGroupSize;
    public String semesterStart;
    public String startDate;
    public String endDate;
    public int[] selectedColumns;
    public String[] sectionNames;
    public boolean strictMode;
    public boolean showAverages;
    public boolean showAttendance;
    public boolean showStamp;
    public boolean showRemarks;
    public boolean lockCells;
    public boolean showSummary;
    public boolean showPercent;

    public SheetSettings(SharedPreferences prefs) {
        this.prefs = prefs;
        JSONObject json;
        JSONArray stored;
        try {
            json = new JSONObject(prefs.getString("settings", "{}"));
            stored = new JSONArray(prefs.getString("columns", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject c = stored.getJSONObject(i);
                columns.add(new ColumnSpec(c.getString("title"), c.getString("key"), c.getInt("group"), c.getInt("slot"), c.getInt("width"), c.getBoolean("visible")));
            }
        } catch (Exception e) {
            // Unreadable stored values count as none, so the defaults below apply.
            json = new JSONObject();
            columns.clear();
        }
        if (columns.isEmpty()) columns.addAll(ArabicDateUtils.defaultColumns());
        periodsPerDay = json.optInt("periodsPerDay", 5);
        firstWeekday = json.optInt("firstWeekday", Calendar.SUNDAY);
        lastWeekday = json.optInt("lastWeekday", Calendar.THURSDAY);
        columnGroupSize = json.optInt("columnGroupSize", 4);
        semesterStart = json.optString("semesterStart", "2026-09-20");
        startDate = json.optString("startDate", semesterStart);
        endDate = json.optString("endDate", semesterStart);
        JSONArray choices = json.optJSONArray("selectedColumns");
        JSONArray names = json.optJSONArray("sectionNames");
        selectedColumns = new int[choices == null ? 0 : choices.length()];
        sectionNames = new String[names == null ? 0 : names.length()];
        for (int i = 0; i < selectedColumns.length; i++) selectedColumns[i] = choices.optInt(i);
        for (int i = 0; i < sectionNames.length; i++) sectionNames[i] = names.optString(i);
        strictMode = json.optBoolean("strictMode");
        showAverages = json.optBoolean("showAverages");
        showAttendance = json.optBoolean("showAttendance");
        showStamp = json.optBoolean("showStamp");
        showRemarks = json.optBoolean("showRemarks");
        lockCells = json.optBoolean("lockCells");
        showSummary = json.optBoolean("showSummary");
        showPercent = json.optBoolean("showPercent");
        normalizeSettings();
    }

    // Brings every value into range: 1 to 40 periods, weekdays 1 to 7, a semester start that
    // falls on the first school day, and one choice and section name per column.
    public void normalizeSettings() {
        periodsPerDay = Math.max(1, Math.min(40, periodsPerDay));
        if (firstWeekday < Calendar.SUNDAY || firstWeekday > Calendar.SATURDAY) firstWeekday = Calendar.SUNDAY;
        if (lastWeekday < Calendar.SUNDAY || lastWeekday > Calendar.SATURDAY) lastWeekday = Calendar.THURSDAY;
        semesterStart = ArabicDateUtils.formatIsoDate(ArabicDateUtils.parseIsoDate(semesterStart));
        ArabicDateUtils.alignToWeekday(firstWeekday, this);
        selectedColumns = Arrays.copyOf(selectedColumns, columns.size());
        int named = Math.min(sectionNames.length, columns.size());
        sectionNames = Arrays.copyOf(sectionNames, columns.size());
        Arrays.fill(sectionNames, named, sectionNames.length, "");
    }

    public void persistColumns() {
        JSONArray stored = new JSONArray();
        try {
            for (ColumnSpec c : columns) {
                stored.put(new JSONObject().put("title", c.title).put("key", c.key).put("group", c.group).put("slot", c.slot).put("width", c.width).put("visible", c.visible));
            }
        } catch (Exception ignored) {
            // JSONObject.put throws only for non-finite numbers, which these ints never are.
        }
        prefs.edit().putString("columns", stored.toString()).apply();
    }
}
