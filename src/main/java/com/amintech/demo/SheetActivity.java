/*
 * The class register sheet screen, opened from the main activity (TaskRunnable 6). It keeps the
 * sheet's settings in its own preferences, the marked absences, the paper view's data, the active
 * filters and the page being shown, under a title and one scrolling area. Its pages, cell marking,
 * undo and exports come with the sheet's jobs (I1, I2).
 */
package com.amintech.demo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.school.LessonEntry;
import app.school.SchoolSettings;
import app.school.SheetData;
import app.school.SheetModel;
import app.school.UiFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class SheetActivity extends Activity {
    public SchoolSettings settings;
    public SheetData sheetData;
    public JSONObject absences = new JSONObject();
    public final LinkedHashSet<String> activeFilters = new LinkedHashSet<>();
    public int currentSheet;
    public String currentPage;
    public final int defaultKind = 0;
    public int reportKind = defaultKind;
    public int pageNo;
    public int selectedColumn;
    public ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new SchoolSettings(getSharedPreferences("sheet-settings", 0));
        // The paper view works on its own copy of the columns, so removing one there leaves the
        // settings' columns as they are.
        sheetData = new SheetData(new ArrayList<>(settings.columns));
        LinearLayout root = UiFactory.makeLinearLayout(this, 1);
        root.setBackgroundColor(-657670);
        TextView title = UiFactory.makeTextView(this, "كشف الفصل", 20.0f, -15243857, true);
        title.setPadding(UiFactory.dpToPx(this, 16), UiFactory.dpToPx(this, 14), UiFactory.dpToPx(this, 16), UiFactory.dpToPx(this, 10));
        root.addView(title);
        scrollView = new ScrollView(this);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        setContentView(root);
        reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 71 brings back the workbook picked for import (SheetActionTask 10).
        if (requestCode == 71) throw new UnsupportedOperationException("I2");
    }

    // Reads absence.json and the sheet's rows again and shows the sheet page.
    public void reload() {
        throw new UnsupportedOperationException("I1");
    }

    // Shows the page by name: "sheet", "paper" or "settings".
    public void showPage(String page) {
        throw new UnsupportedOperationException("I1");
    }

    public void refreshSheet() {
        throw new UnsupportedOperationException("I1");
    }

    public void rebuildList() {
        throw new UnsupportedOperationException("I1");
    }

    public void markDirty(String area) {
        throw new UnsupportedOperationException("I1");
    }

    public void saveUndoState(ArrayList snapshot) {
        throw new UnsupportedOperationException("I1");
    }

    public void onCellSelected(LessonEntry entry, int slot) {
        throw new UnsupportedOperationException("I1");
    }

    // Writes the settings as one JSON object, and the columns through persistColumns.
    public void saveSettings() {
        SchoolSettings s = settings;
        s.normalizeSettings();
        try {
            JSONObject json = new JSONObject().put("periodsPerDay", s.periodsPerDay).put("firstWeekday", s.firstWeekday).put("lastWeekday", s.lastWeekday).put("columnGroupSize", s.columnGroupSize)
                    .put("semesterStart", s.semesterStart).put("startDate", s.startDate).put("endDate", s.endDate)
                    .put("selectedColumns", new JSONArray(s.selectedColumns)).put("sectionNames", new JSONArray(s.sectionNames))
                    .put("strictMode", s.strictMode).put("showAverages", s.showAverages).put("showAttendance", s.showAttendance).put("showStamp", s.showStamp)
                    .put("showRemarks", s.showRemarks).put("lockCells", s.lockCells).put("showSummary", s.showSummary).put("showPercent", s.showPercent);
            s.prefs.edit().putString("settings", json.toString()).apply();
        } catch (Exception e) {
            showToast("الإعدادات ما اتحفظتش: " + e.getMessage());
        }
        s.persistColumns();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public ArrayList<ArrayList<String>> buildRows(int kind) {
        throw new UnsupportedOperationException("I2");
    }

    public void storeRows(int kind, ArrayList<ArrayList<String>> rows) {
        throw new UnsupportedOperationException("I2");
    }

    public ArrayList<SheetModel> buildSheet(int kind, ArrayList<ArrayList<String>> rows) {
        throw new UnsupportedOperationException("I2");
    }

    public void exportSheet() {
        throw new UnsupportedOperationException("I2");
    }

    public void exportPaper() {
        throw new UnsupportedOperationException("I2");
    }

    public void saveFile(byte[] bytes, String name, String mimeType) {
        throw new UnsupportedOperationException("I2");
    }

    public Uri uriFor(File file) {
        throw new UnsupportedOperationException("I2");
    }
}
