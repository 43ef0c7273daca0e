/*
 * Checks a spreadsheet of student edits against live records and turns it into per-student change
 * maps, then shows the result of a save. get() loads each code listed in academicYears for school
 * and checks rows, whose row 0 is the header. Mode 0 treats the sheet as a full student export;
 * any other mode treats it as a name-correction sheet. Both return an Object[] holding an ordered
 * code-to-changes map and a list of "code: note" rejections. accept() later receives a ScoreBuffer
 * and only shows a toast if activity.selectedSchool no longer equals school.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class StudentImportTask implements CallableTask, ResultConsumer {
    @Override public Object get() {
        try {
            switch (mode) {
                // Mode 0 checks an edited student export; any other mode checks a name-correction sheet.
                case 0: {
                    SchoolApiClient loader = activity.createApiClient(school);
                    LinkedHashMap<String, String> byLabel = loader.levelNames(school);
                    HashMap<String, JSONObject> current = new HashMap<String, JSONObject>();
                    // Each fetch waits on throttle first. A fetch that throws leaves the code out
                    // of current, so rows for that code are later rejected as unknown instead of
                    // aborting the import.
                    for (String code : academicYears) { SchoolApiClient.throttle(); try { current.put(code, loader.fetchStudent(school, code)); } catch (Exception ignored) {} }
                    String[][] languages = StudentEditUtils.languages;
                    List<String> headers = StudentExport.exportHeaders;
                    if (rows.isEmpty()) throw new Exception("\u0627\u0644\u0645\u0644\u0641 \u0641\u0627\u0636\u064a");
                    // After collapseSpaces(), the header must equal exportHeaders in content and order,
                    // because the checks below read columns by fixed position: 0 is the code, 1 to
                    // 12 are fields and 13 is the fingerprint.
                    ArrayList<String> header = new ArrayList<String>(); for (String x : rows.get(0)) header.add(JsonUtils.collapseSpaces(x));
                    if (!header.equals(headers)) throw new Exception("\u0639\u0646\u0627\u0648\u064a\u0646 \u0627\u0644\u0623\u0639\u0645\u062f\u0629 \u0645\u0634 \u0632\u064a \u0645\u0644\u0641 \u0627\u0644\u062a\u0635\u062f\u064a\u0631. \u0645\u0627 \u0646\u0633\u062a\u0648\u0631\u062f\u0634.");
                    // Only data rows count, so 51 rows including the header pass and 52 throw.
                    if (rows.size() - 1 > 50) throw new Exception("\u0627\u0644\u062d\u062f 50 \u0635\u0641 \u0641\u064a \u0627\u0644\u062f\u0641\u0639\u0629");
                    ArrayList<ImportRow> parsed = new ArrayList<ImportRow>(); HashSet<String> seen = new HashSet<String>();
                    for (int r = 1; r < rows.size(); r++) {
                        List<String> raw = rows.get(r); ImportRow row = new ImportRow(); String[] v = new String[headers.size()];
                        // Short rows are padded with empty strings to the header width and extra
                        // cells are dropped, so reading a cell by header position never goes past
                        // the row.
                        for (int i = 0; i < v.length; i++) v[i] = i < raw.size() ? JsonUtils.collapseSpaces(CellText.unwrap(raw.get(i))) : "";
                        row.code = v[0];
                        // A row is skipped only when every cell is empty. A row with an empty code
                        // but other content goes on to the code check and is reported.
                        if (row.code.isEmpty()) { StringBuilder any = new StringBuilder(); for (String s : v) any.append(s); if (any.toString().isEmpty()) continue; }
                        // Codes must be 1 to 18 digits: "0042" passes, while "42a" and a 19-digit
                        // code fail.
                        if (!row.code.matches("[0-9]{1,18}")) { row.note = "\u0643\u0648\u062f \u063a\u064a\u0631 \u0635\u0627\u0644\u062d"; parsed.add(row); continue; }
                        // The first row with a code is used; later rows with the same code are
                        // reported and never merged.
                        if (!seen.add(row.code)) { row.note = "\u0643\u0648\u062f \u0645\u0643\u0631\u0631"; parsed.add(row); continue; }
                        JSONObject s = current.get(row.code);
                        if (s == null) { row.note = "\u0643\u0648\u062f \u0645\u0634 \u0645\u0646 \u0627\u0644\u062a\u0644\u0627\u0645\u064a\u0630 \u0627\u0644\u0645\u062e\u062a\u0627\u0631\u064a\u0646"; parsed.add(row); continue; }
                        // Column 13 must equal the fingerprint of the live record, so a row whose
                        // student changed after the export is rejected instead of overwriting the
                        // newer data.
                        if (!v[13].equals(StudentExport.fingerprint(s))) { row.note = "\u0627\u0644\u0633\u062c\u0644 \u0627\u062a\u063a\u064a\u0631 \u0641\u064a \u0627\u0644\u0645\u0648\u0642\u0639 \u0628\u0639\u062f \u0627\u0644\u062a\u0635\u062f\u064a\u0631"; parsed.add(row); continue; }
                        // o renders the live record the same way as the export, so cells left
                        // untouched compare equal and produce no change.
                        List<String> o = StudentExport.rowValues(s, byLabel);
                        // A blank cell means keep the current value, so a field can be changed
                        // here but never cleared.
                        if (!v[1].isEmpty() && !v[1].equals(o.get(1))) row.values.put("name", v[1]);
                        if (!v[2].isEmpty() && !v[2].equals(o.get(2))) row.values.put("mother", v[2]);
                        if (!v[3].isEmpty() && !v[3].equals(o.get(3))) row.values.put("address", v[3]);
                        if (!v[4].isEmpty() && !v[4].equals(o.get(4))) row.values.put("phone", v[4]);
                        if (!v[5].isEmpty() && !v[5].equals(o.get(5))) row.values.put("mobile", v[5]);
                        String error = "";
                        // Display text is mapped back to a code. When several lookups fail, each
                        // overwrites error, so only the last failure is reported.
                        if (!v[6].isEmpty() && !v[6].equals(o.get(6))) { String x = StudentExport.lookupCode(StudentEditUtils.religions, v[6]); if (x == null) error = "\u062f\u064a\u0627\u0646\u0629 \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629"; else row.values.put("religion", x); }
                        if (!v[7].isEmpty() && !v[7].equals(o.get(7))) { String x = StudentExport.lookupCode(StudentExport.statuses, v[7]); if (x == null) error = "\u062d\u0627\u0644\u0629 \u0642\u064a\u062f \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629"; else row.values.put("status", x); }
                        if (!v[10].isEmpty() && !v[10].equals(o.get(10))) { String x = StudentExport.lookupCode(languages, v[10]); if (x == null) error = "\u0644\u063a\u0629 \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629"; else row.values.put("lang1", x); }
                        if (!v[11].isEmpty() && !v[11].equals(o.get(11))) { String x = StudentExport.lookupCode(languages, v[11]); if (x == null) error = "\u0644\u063a\u0629 \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629"; else row.values.put("lang2", x); }
                        // For blank cells the effective languages fall back to the live values.
                        // Changing only lang2 to the current lang1 is still caught, but the clash
                        // check never fires when l1 is empty.
                        String l1 = v[10].isEmpty() ? o.get(10) : v[10], l2 = v[11].isEmpty() ? o.get(11) : v[11];
                        if (error.isEmpty() && (row.values.containsKey("lang1") || row.values.containsKey("lang2")) && !l1.isEmpty() && l1.equals(l2)) error = "\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0623\u0648\u0644\u0649 \u0648\u0627\u0644\u062b\u0627\u0646\u064a\u0629 \u0646\u0641\u0633 \u0627\u0644\u0644\u063a\u0629";
                        if (!v[12].isEmpty() && !v[12].equals(o.get(12))) { String x = StudentExport.lookupCode(StudentEditUtils.mergeOptions, v[12]); if (x == null) error = "\u0642\u064a\u0645\u0629 \u062f\u0645\u062c \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629"; else row.values.put("merge", x); }
                        // Level (column 8) and class (column 9) change as a pair: if either
                        // differs, both cells must be filled.
                        boolean sc = !v[8].isEmpty() && !v[8].equals(o.get(8)), fc = !v[9].isEmpty() && !v[9].equals(o.get(9));
                        if (sc || fc) {
                            if (!v[8].isEmpty() && !v[9].isEmpty()) {
                                // byLabel maps keys to labels, so the label is searched in
                                // reverse. If several keys share a label, the last one in
                                // iteration order wins.
                                String ln = null; for (Map.Entry<String, String> x : byLabel.entrySet()) if (x.getValue().equals(v[8])) ln = x.getKey();
                                // The class must be 1 to 99 with no leading zero: "7" and "12"
                                // pass, while "0", "07" and "100" fail.
                                if (ln != null && v[9].matches("[1-9][0-9]?")) { row.values.put("level", ln); row.values.put("class", v[9]); }
                                else error = "\u0635\u0641 \u0623\u0648 \u0641\u0635\u0644 \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641";
                            } else error = "\u0627\u0644\u0635\u0641 \u0648\u0627\u0644\u0641\u0635\u0644 \u0644\u0627\u0632\u0645 \u064a\u062a\u063a\u064a\u0631\u0648\u0627 \u0645\u0639 \u0628\u0639\u0636";
                        }
                        // A status found in heavyStatuses must be the only change in its row. For
                        // example, that status plus a new mobile gives values.size() of 2 and is
                        // refused.
                        if (error.isEmpty() && row.values.containsKey("status") && StudentExport.heavyStatuses.contains(row.values.get("status")) && row.values.size() > 1) error = "\u062d\u0627\u0644\u0629 \u0627\u0644\u0642\u064a\u062f \u0627\u0644\u062b\u0642\u064a\u0644\u0629 \u0645\u0627 \u062a\u062a\u062f\u0645\u062c\u0634 \u0645\u0639 \u062a\u063a\u064a\u064a\u0631 \u062a\u0627\u0646\u064a";
                        // Any error discards all changes for the row, so a row is applied whole or
                        // not at all.
                        if (!error.isEmpty()) { row.note = error; row.values.clear(); }
                        else if (row.values.isEmpty()) row.note = "\u0645\u0641\u064a\u0634 \u062a\u063a\u064a\u064a\u0631";
                        parsed.add(row);
                    }
                    Map<String, Object> codes = new LinkedHashMap<String, Object>(); ArrayList<String> errors = new ArrayList<String>();
                    // Rows with an empty note become entries in codes, in sheet order; all others
                    // become error lines prefixed by their code.
                    for (ImportRow row : parsed) { if (!row.note.isEmpty()) errors.add(row.code + ": " + row.note); else codes.put(row.code, row.values); }
                    return new Object[] { codes, errors };
                }
                default: {
                    SchoolApiClient loader = activity.createApiClient(school);
                    HashMap<String, JSONObject> current = new HashMap<String, JSONObject>();
                    for (String code : academicYears) { SchoolApiClient.throttle(); try { current.put(code, loader.fetchStudent(school, code)); } catch (Exception ignored) {} }
                    String[][] religions = StudentEditUtils.religions;
                    ArrayList<ImportRow> items = new ArrayList<ImportRow>();
                    // An empty sheet returns empty results here, where mode 0 throws.
                    if (!rows.isEmpty()) {
                        List<String> header = rows.get(0); int cc = -1, bb = -1, ba = -1;
                        // Columns are located by header text, so their order and any extra columns
                        // don't matter. If a label repeats, its last column is used.
                        for (int i = 0; i < header.size(); i++) { String h = CellText.unwrap(header.get(i)).trim(); if (h.equals("\u0643\u0648\u062f \u0627\u0644\u0637\u0627\u0644\u0628")) cc = i; else if (h.equals("\u0627\u0644\u0627\u0633\u0645 \u0642\u0628\u0644")) bb = i; else if (h.equals("\u0627\u0644\u0627\u0633\u0645 \u0628\u0639\u062f")) ba = i; }
                        if (cc < 0 || bb < 0 || ba < 0) throw new Exception("\u0627\u0644\u0645\u0644\u0641 \u0645\u0634 \u0645\u0646 \u062a\u0635\u062f\u064a\u0631 \u062a\u0635\u062d\u064a\u062d \u0627\u0644\u0623\u0633\u0645\u0627\u0621");
                        HashSet<String> seen = new HashSet<String>();
                        for (int r = 1; r < rows.size(); r++) {
                            List<String> row = rows.get(r); String code = cc < row.size() ? CellText.unwrap(row.get(cc)).trim() : "";
                            // Blank rows are skipped. This check reads the raw name cells without
                            // unwrap.
                            if (code.isEmpty() && StudentEditUtils.joinName(new String[] { bb < row.size() ? row.get(bb) : "", ba < row.size() ? row.get(ba) : "" }).isEmpty()) continue;
                            // The item is added before validation, so every non-blank row ends up
                            // either in codes or in errors.
                            ImportRow item = new ImportRow(); item.code = code; items.add(item);
                            if (!code.matches("[0-9]{1,18}")) { item.note = "\u0643\u0648\u062f \u063a\u064a\u0631 \u0635\u0627\u0644\u062d"; continue; }
                            if (!seen.add(code)) { item.note = "\u0643\u0648\u062f \u0645\u0643\u0631\u0631"; continue; }
                            String bf = JsonUtils.collapseSpaces(bb < row.size() ? CellText.unwrap(row.get(bb)) : ""), af = JsonUtils.collapseSpaces(ba < row.size() ? CellText.unwrap(row.get(ba)) : "");
                            if (af.isEmpty()) { item.note = "\u0627\u0644\u0627\u0633\u0645 \u0628\u0639\u062f \u0641\u0627\u0636\u064a"; continue; }
                            JSONObject student = current.get(code); if (student == null) { item.note = "\u0627\u0644\u0643\u0648\u062f \u0645\u0634 \u0645\u0648\u062c\u0648\u062f \u0641\u064a \u0627\u0644\u0645\u0648\u0642\u0639"; continue; }
                            String on = StudentEditUtils.joinName(StudentEditUtils.pickFields(student, "firstName", "fatherName", "gFatherName", "familyName"));
                            // The before-name must still match the live four-part name under
                            // normalize. This rejects rows whose student was renamed after the sheet
                            // was made.
                            if (!StudentEditUtils.normalize(bf).equals(StudentEditUtils.normalize(on))) { item.note = "\u0627\u0644\u0627\u0633\u0645 \u0627\u062a\u063a\u064a\u0631 \u0639\u0644\u0649 \u0627\u0644\u0645\u0648\u0642\u0639"; continue; }
                            // A row counts as the same name only when it also equals the cleaned
                            // live name exactly. A new name that matches only under normalize still
                            // counts as a change.
                            if (StudentEditUtils.normalize(af).equals(StudentEditUtils.normalize(on)) && af.equals(JsonUtils.collapseSpaces(on))) { item.note = "\u0646\u0641\u0633 \u0627\u0644\u0627\u0633\u0645"; continue; }
                            item.values.put("name", af);
                        }
                    }
                    Map<String, Object> codes = new LinkedHashMap<String, Object>(); ArrayList<String> errors = new ArrayList<String>();
                    for (ImportRow item : items) { if (!item.note.isEmpty()) errors.add(item.code + ": " + item.note); else codes.put(item.code, item.values); }
                    return new Object[] { codes, errors };
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override public void accept(Object result) {
        ScoreBuffer score = (ScoreBuffer) result;
        // Stops if the user switched to another school while the task ran.
        if (!activity.selectedSchool.equals(school)) { UiHelper.showMessage(activity, "\u0627\u0644\u0645\u062f\u0631\u0633\u0629 \u0627\u062a\u063a\u064a\u0631\u062a"); return; }
        // peFirstOk is set once any record has been saved and is never cleared here.
        if (score.done > 0) activity.getStatePrefs().edit().putBoolean("peFirstOk", true).apply();
        // The summary compares done with academicYears.size(). The mismatch and
        // stopped-early parts are added only when they apply.
        activity.getSchoolDisplayName(school); activity.showPage("\u0646\u062a\u064a\u062c\u0629 \u0627\u0644\u062d\u0641\u0638"); activity.addTextView("\u0627\u062a\u062d\u0641\u0638 " + score.done + " \u0645\u0646 " + academicYears.size() + (score.count > 0 ? " \u00b7 \u0645\u062a\u062e\u0637\u0649 " + score.count : "") + (score.index ? " \u00b7 \u0648\u0642\u0641 \u0639\u0646\u062f \u0623\u0648\u0644 \u062e\u0637\u0623" : ""), 15, activity.textColor, true);
        for (Object message : score.items) activity.addCard((String) message, "");
        if (!score.results.isEmpty()) activity.addButton2("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0644\u063a\u0627\u062a (" + score.results.size() + ")", new BackgroundTask(activity, school, score, 13));
        // Next batch is offered unless rows is empty or saving stopped at the first error. Its
        // label caps at 50, so 120 rows shows 50 of 120.
        if (!rows.isEmpty() && !score.index) activity.addButton2("\u0627\u0644\u062f\u0641\u0639\u0629 \u0627\u0644\u062a\u0627\u0644\u064a\u0629 (" + Math.min(50, rows.size()) + " \u0645\u0646 " + rows.size() + ")", new ExportTask2(activity, school, rows));
        activity.addButton2("\u0631\u062c\u0648\u0639", new ActionTask(activity, rows, score, school));
    }

    public final int mode;
    public final MainActivity activity;
    public final String school;
    /**
     * Student codes to load; its size is the denominator of the saved count.
     */
    public final ArrayList<String> academicYears;
    /**
     * Sheet rows with the header first. The whole list is passed on to later batches.
     */
    public final ArrayList<List<String>> rows;

    public StudentImportTask(MainActivity activity, String school, ArrayList<String> academicYears, ArrayList<List<String>> rows, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.school = school;
        this.academicYears = academicYears;
        this.rows = rows;
    }

    // Rethrows checked exceptions from get() without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // original exception propagates unchanged. The return type exists only so callers can
        // write throw.
        throw (T) thrown;
    }
}
