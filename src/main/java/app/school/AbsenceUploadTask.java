/*
 * Uploads a week's absences after the user confirms (UploadConfirmListener, from AttendanceSync):
 * the selected values of the snapshot go to the site class by class, checked by a read after each
 * send, and the page is redrawn afterwards (StateRestoreTask).
 */
package app.school;

import android.widget.Toast;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AbsenceUploadTask implements ResultCallback {
    public final MainActivity activity;
    public final int operationId;
    public final ValidationResult book;
    public final String schoolName;
    public final CachedBatch session;
    public final int week;
    public final ValidationResult snapshot;
    public final LinkedHashMap values;
    public final Map absenceFlags;
    public final int term;
    public final int variant;

    public AbsenceUploadTask(MainActivity activity, int operationId, ValidationResult book, String schoolName, CachedBatch session, int week, ValidationResult snapshot, LinkedHashMap values, Map absenceFlags, int term, int variant) {
        this.activity = activity;
        this.operationId = operationId;
        this.book = book;
        this.schoolName = schoolName;
        this.session = session;
        this.week = week;
        this.snapshot = snapshot;
        this.values = values;
        this.absenceFlags = absenceFlags;
        this.term = term;
        this.variant = variant;
    }

    @Override
    public void run() throws Exception {
        // Only the dialog of the screen still shown sends, one upload at a time, while the licence holds.
        if (operationId != activity.operationId || activity.currentRoster != book) throw new Exception("شاشة الغياب اتغيرت. راجع المدرسة والأسبوع من جديد");
        if (activity.busy) throw new Exception("استنى انتهاء العملية الحالية");
        activity.checkLicenseValidity();
        if (session == null) throw new Exception("الدخول للمدرسة مطلوب. التعديلات لم تُرسل");
        // One request a class, its selected students in roster order.
        LinkedHashMap<String, JSONObject> requests = new LinkedHashMap<>();
        for (PendingRequest entry : snapshot.items) {
            Object value = values.get(entry.session.code);
            if (value == null) continue;
            String classKey = entry.schoolId + "/" + entry.retryIndex;
            JSONObject request = requests.get(classKey);
            if (request == null) {
                request = new JSONObject().put("gradeId", entry.schoolId).put("classNumber", entry.retryIndex).put("weekNo", week).put("students", new JSONArray());
                requests.put(classKey, request);
            }
            request.getJSONArray("students").put(new JSONObject().put("studentId", entry.session.id).put("studentCode", entry.session.code)
                    .put("absenceDays", Integer.parseInt(CryptoUtils.normalizeDigits(value.toString()))));
        }
        activity.operationId++;
        activity.busy = true;
        int revision = activity.batchSize;
        ValidationResult page = activity.pageData;
        CachedBatch cached = activity.getCachedSchool(schoolName);
        ArrayList<String> schools = activity.licensedSchools();
        Toast.makeText(activity, "جاري رفع الغياب على الموقع…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            ArrayList<JSONObject> marks = new ArrayList<>();
            ValidationResult reread = null;
            String note;
            try {
                SchoolApiClient client = new SchoolApiClient(schools, session, new SchoolPanelTask(activity, 3));
                int sent = 0;
                int found = 0;
                // Each class is sent, marked for the upload check, then read back.
                for (JSONObject request : requests.values()) {
                    client.saveWeek(schoolName, request);
                    LinkedHashMap<String, String> classValues = new LinkedHashMap<>();
                    JSONArray students = request.getJSONArray("students");
                    for (int i = 0; i < students.length(); i++) classValues.put(students.getJSONObject(i).getString("studentCode"), String.valueOf(students.getJSONObject(i).getInt("absenceDays")));
                    marks.add(new JSONObject().put("grade", request.getString("gradeId")).put("cls", String.valueOf(request.getInt("classNumber"))).put("week", week).put("values", new JSONObject(classValues)));
                    int[] check = client.fetchWeek(schoolName, Integer.parseInt(request.getString("gradeId")), request.getInt("classNumber"), week, classValues);
                    found += check[0];
                    sent += check[1];
                }
                note = "اترفع غياب " + sent + " تلميذ للأسبوع " + week + "، والموقع مطابق لـ " + found + " منهم.";
                HashMap<Integer, Object> read = new HashMap<>();
                read.put(week, client.weekAbsence(schoolName, week, null, 0));
                reread = JsonUtils.mergeAbsences(new LinkedHashMap(absenceFlags), week, new ProfileSnapshot(session.payload, absenceFlags, new ArrayList<>(), read));
            } catch (Exception e) {
                note = "الرفع وقف: " + AppException.describeError(e) + ". راجع الموقع قبل ما ترفع تاني.";
            }
            String message = note;
            ValidationResult data = reread;
            activity.runOnUiThread(() -> {
                activity.busy = false;
                for (JSONObject mark : marks) activity.addUploadMark(schoolName, mark);
                activity.absenceMessages.put(schoolName, message);
                // The week read before the upload is stale now; the redraw keeps the new one.
                Map weeks = activity.fieldsByKey.get(schoolName);
                if (weeks != null) weeks.remove(week);
                if (data == null) activity.showMessage(message);
                else new StateRestoreTask(activity, revision, page, schoolName, cached, data, absenceFlags, week, term, variant).run();
            });
        }, "absence-upload-" + schoolName).start();
    }
}
