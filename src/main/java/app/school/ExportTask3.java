/*
 * Holds one task object that serves three roles, each reading the shared source and extra fields
 * as a different type. run() turns a Pager's items and history into a two-sheet workbook and
 * passes it on as an .xlsx export. accept() takes rendered PDF bytes and exports them, but only if
 * the selected school has not changed. findSchoolRecord() looks a record up either live through
 * SchoolApiClient when a cached batch exists, or in a saved JSON snapshot when it does not.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ExportTask3 implements ResultCallback, ResultConsumer {
    public final MainActivity activity;
    public final String schoolCode;
    /**
     * A Pager for run(), a Map for accept(), or a CachedBatch (possibly null) for
     * findSchoolRecord(). The caller must pick the method that matches the constructor used.
     */
    public final Object source;
    /**
     * A String suffix for run(), a String[] for accept(), or a JSONObject[] snapshot holder for
     * findSchoolRecord().
     */
    public final Serializable extra;

    public ExportTask3(MainActivity activity, Pager source, String schoolCode, String extra) {
        this.activity = activity;
        this.source = source;
        this.schoolCode = schoolCode;
        this.extra = extra;
    }

    public ExportTask3(MainActivity activity, String schoolCode, Object source, Object[] extra) {
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.source = source;
        this.extra = extra;
    }

    @Override
    public void run() {
        Pager report = (Pager)this.source;
        String suffix = (String)this.extra;
        List<String> list = ImportHelper.headers;

        // LinkedHashMap keeps insertion order, so the class list is the first sheet and missing
        // data the second.
        LinkedHashMap sheets = new LinkedHashMap();
        sheets.put("قائمة الصف", report.items);

        ArrayList missingRows = report.history;
        // A history of at most one row, such as a header only, is replaced by a two-row
        // placeholder: a header and a "nothing missing" line.
        if (missingRows.size() <= 1) {
            missingRows = new ArrayList();
            missingRows.add(new ArrayList(Arrays.asList("بيانات ناقصة")));
            missingRows.add(new ArrayList(Arrays.asList("مفيش بيانات ناقصة في القائمة")));
        }
        sheets.put("بيانات ناقصة", missingRows);

        byte[] data = SpreadsheetWriter.buildWorkbook(sheets);
        StringBuilder sb = new StringBuilder();
        sb.append("SchoolDesk-admission-");
        sb.append(this.schoolCode);
        sb.append("-");
        sb.append(suffix);
        // For example, school code "123" and suffix "A" give "SchoolDesk-admission-123-A.xlsx".
        sb.append(".xlsx");
        this.activity.handleExportResult(data, sb.toString(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    @Override
    public void accept(Object result) {
        Map map = (Map)this.source;
        String[] parts = (String[])this.extra;
        byte[] pdf = (byte[])result;
        // Drops the PDF when the user switched schools after the job began, so one school's output
        // is never saved under another.
        if (!this.activity.selectedSchool.equals(this.schoolCode)) {
            UiHelper.showMessage(this.activity, "المدرسة اتغيرت، الطباعة اتوقفت لحماية فصل البيانات");
            return;
        }
        this.activity.storePrintState(this.schoolCode, map);
        // Only parts[1] is used, so the array needs at least two entries.
        this.activity.handleExportResult(pdf, "SchoolDesk-transfer-" + parts[1] + ".pdf", "application/pdf");
    }

    public JSONObject findSchoolRecord(String str) {
        try {
            CachedBatch cachedBatch = (CachedBatch)this.source;
            JSONObject[] saved = (JSONObject[])this.extra;
            MainActivity ma = this.activity;
            // Checked first, before any lookup, so a licence problem stops both the live and the
            // snapshot paths.
            ma.checkLicenseValidity();
            if (!ma.selectedSchool.equals(this.schoolCode)) {
                throw new Exception("المدرسة النشطة اتغيرت");
            } else if (cachedBatch != null) {
                // Checked only once, before the live request, so a cancelled batch thread stops
                // here with "batch-canceled".
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("batch-canceled");
                } else {
                    // The client gets the licensed school list, the cached batch, and a
                    // SchoolPanelTask with action 3.
                    return new SchoolApiClient(CryptoUtils.toStringList(ma.licenseJson.getJSONArray("schools")), cachedBatch, new SchoolPanelTask(ma, 3)).fetchRecord(this.schoolCode, str);
                }
            } else {
                // With no cached batch, the first slot of the saved array must hold a snapshot; a
                // null there throws.
                JSONObject snapshot = saved[0];
                if (snapshot == null) {
                    throw new Exception("مفيش نسخة محفوظة للمدرسة");
                } else {
                    JSONObject match = JsonUtils.findStudent(str, snapshot);
                    if (match != null) {
                        return match;
                    }
                    throw new Exception("مفيش مطابقة مؤكدة في النسخة المحفوظة");
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave undeclared, so callers see the original exception type, not
            // a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
