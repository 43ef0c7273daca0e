/*
 * The client of the ministry's school API. It is built over the licensed school list, one stored
 * sign-in session (CachedBatch) and the panel that rechecks the licence. selectSchool checks the
 * school against both before any request; request sends one HTTP call with the session's token
 * and reads at most the given number of bytes. The server address is one setting in MainActivity's
 * preferences ("schoolApiUrl"), whose default is the ministry's site. The calls to particular
 * ministry services belong to the jobs that use them.
 */
package app.school;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SchoolApiClient {
    /** The Accept value one thread pins for its next requests; unset means JSON or text. */
    public static final ThreadLocal<String> acceptType = new ThreadLocal<>();
    /** Rows of the ministry's PDF report kinds: the short name the site knows, then the label. */
    public static final String[][] reportTypes = {
            {"count-gradeId", "أعداد الطلبة بالصفوف"},
            {"count-classNumber", "أعداد الطلبة بالفصول"},
            {"count-genderDesc", "الطلبة حسب النوع"},
            {"count-religionId", "الطلبة حسب الديانة"},
            {"count-relatedToDesc", "الطلبة حسب صلة ولي الأمر"},
            {"list-birthDate", "تواريخ ميلاد الطلبة"},
            {"list-entryDate", "تواريخ قيد الطلبة"},
            {"list-nationalId", "الأرقام القومية للطلبة"},
            {"list-guardianName", "أولياء أمور الطلبة"},
            {"list-mobileNumber", "أرقام موبايل أولياء الأمور"}};
    /** Rows of the 18 download steps, first column the label shown in the status line. */
    public static final String[][] stageTable = {};
    public static volatile boolean offlineMode;
    // The connection each thread has open, so stopThread can cut it.
    private static final ConcurrentHashMap<Thread, HttpURLConnection> openConnections = new ConcurrentHashMap<>();

    public final List<String> schools;
    public final CachedBatch batch;
    public final SchoolPanelTask validator;
    public final String baseUrl;
    /** The batch once selectSchool has accepted it; null before. */
    public CachedBatch session;

    public SchoolApiClient(List<String> schools, CachedBatch batch, SchoolPanelTask validator) {
        this.schools = schools;
        this.batch = batch;
        this.validator = validator;
        this.baseUrl = validator.activity.getPrefs().getString("schoolApiUrl", "https://studaapi.emis.gov.eg");
    }

    // Accepts the session for schoolId only when the school is licensed, the session belongs to it
    // and its token has not expired, and the licence still holds.
    public void selectSchool(String schoolId) throws Exception {
        if (!schools.contains(schoolId)) throw new Exception("المدرسة دي مش ضمن الترخيص");
        if (batch == null || !schoolId.equals(batch.key)) throw new Exception("سجّل دخول المدرسة الأول");
        if (batch.checksum > 0L && batch.checksum <= System.currentTimeMillis()) throw new Exception("جلسة الوزارة انتهت. سجّل دخول المدرسة تاني");
        validator.refreshActivity();
        session = batch;
    }

    // One call with the selected session; null body sends none.
    public byte[] request(int maxBytes, String method, String path, String body) throws IOException {
        CachedBatch session = this.session;
        if (session == null) throw new IOException("مفيش جلسة مدرسة مختارة");
        return request(method, path, session.payload, session.schoolCode, session.stageCode, body, maxBytes);
    }

    public byte[] request(String method, String path, String token, String schoolCode, String stageCode, String body, int maxBytes) throws IOException {
        if (offlineMode) throw new IOException("القراءة متوقفة بعد رفض أو تقييد من الوزارة");
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        Thread self = Thread.currentThread();
        openConnections.put(self, conn);
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(false);
            String accept = acceptType.get();
            conn.setRequestProperty("Accept", accept == null ? "application/json, text/plain, */*" : accept);
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (schoolCode != null) conn.setRequestProperty("SchoolCode", schoolCode);
            if (stageCode != null) conn.setRequestProperty("StageCode", stageCode);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // A rejected token is marked on every stored session that holds it.
            if (status == 401) {
                new SessionRejecter(validator.activity).rejectSession(token);
                throw new IOException("الوزارة رفضت الجلسة (401). سجّل دخول المدرسة تاني");
            }
            // A refusal or a limit stops every later read until a manual try clears offlineMode.
            if (status == 403 || status == 429) {
                offlineMode = true;
                throw new IOException("الوزارة رفضت أو قيدت القراءة (" + status + "). القراءة اتوقفت");
            }
            if (status < 200 || status > 299) throw new IOException("الوزارة ردت بخطأ " + status);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    if (buffer.size() + n > maxBytes) throw new IOException("رد الوزارة أكبر من الحد");
                    buffer.write(chunk, 0, n);
                }
                return buffer.toByteArray();
            }
        } finally {
            openConnections.remove(self);
            conn.disconnect();
        }
    }

    // GET of path for schoolId, parsed as one JSON value.
    public Object fetchJson(String schoolId, String path) throws Exception {
        selectSchool(schoolId);
        return new JSONTokener(new String(request(4194304, "GET", path, null), StandardCharsets.UTF_8)).nextValue();
    }

    // GET of path for schoolId as raw bytes.
    public byte[] download(String schoolId, String path) throws Exception {
        selectSchool(schoolId);
        return request(16777216, "GET", path, null);
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Waits between two calls so a long job does not flood the site; an interrupt ends the job.
    public static void pause() throws InterruptedException {
        Thread.sleep(300L);
    }

    public static void throttle() throws InterruptedException {
        pause();
    }

    public static void beforeRequest() throws InterruptedException {
        pause();
    }

    public static void prepare() throws InterruptedException {
        pause();
    }

    // A retry waits longer than a normal step.
    public static void beforeRetry() throws InterruptedException {
        Thread.sleep(1500L);
    }

    // Cuts the connection thread has open, so a blocked read ends at once.
    public static void stopThread(Thread thread) {
        HttpURLConnection conn = openConnections.get(thread);
        if (conn != null) conn.disconnect();
    }

    // A synced student {code, grade, detail} from the ministry's student record, which must be the
    // asked student of the asked school.
    public static JSONObject buildRecord(String raw, String schoolCode, String studentCode) {
        try {
            JSONObject detail = new JSONObject(raw);
            if (!studentCode.equals(FieldReader.first(detail, "studentCode")) || !schoolCode.equals(FieldReader.first(detail, "schoolCode"))) {
                throw new IllegalStateException("رد الوزارة لطالب أو مدرسة غير المطلوبة: " + studentCode);
            }
            return new JSONObject().put("code", studentCode).put("grade", FieldReader.first(detail, "gradeId", "levelId")).put("detail", detail);
        } catch (JSONException e) {
            throw new IllegalStateException("رد الوزارة مش مفهوم للطالب " + studentCode, e);
        }
    }

    // The ministry's record of one student of the selected school, as text.
    public String fetchStudent(String studentCode) throws IOException {
        return new String(request(1048576, "GET", "/api/Student/GetStudentData?studentCode=" + urlEncode(studentCode), null), StandardCharsets.UTF_8);
    }

    // The students of one grade: [{studentCode, studentName, classNumber, className}].
    public JSONArray fetchRoster(String schoolId, String gradeKey) throws Exception {
        return (JSONArray) fetchJson(schoolId, "/api/Student/GetStudentsByGrade?gradeId=" + urlEncode(gradeKey));
    }

    // One student by code or by a 14-digit national ID (fetchRecord); the query must be digits.
    public JSONObject fetchStudent(String schoolId, String query) throws Exception {
        if (!query.matches("[0-9]{1,18}")) throw new Exception("اكتب كود التلميذ أرقام فقط");
        return fetchRecord(schoolId, query);
    }

    // {schoolName, governorate, administration, serial, building, statistical, stage, type}.
    public JSONObject fetchSchoolMetadata(String schoolId) throws Exception {
        return (JSONObject) fetchJson(schoolId, "/api/School/GetSchoolData");
    }

    // One student: by code, the selected school's record of the student (GetStudentData); by a
    // 14-digit national ID, the ministry's central record (whatever school the student is in), the
    // first of the matches, where none is an error, so a batch stops there.
    public JSONObject fetchRecord(String schoolId, String studentKey) throws Exception {
        String nationalId = JsonUtils.nationalIdDigits(studentKey);
        if (nationalId.isEmpty()) return (JSONObject) fetchJson(schoolId, "/api/Student/GetStudentData?studentCode=" + urlEncode(studentKey));
        JSONArray found = (JSONArray) fetchJson(schoolId, "/api/Student/SearchByNationalId?nationalId=" + urlEncode(nationalId));
        if (found.length() == 0) throw new Exception("مفيش تلميذ بالرقم القومي ده في بيانات الوزارة");
        return found.getJSONObject(0);
    }

    // The site's address without trailing slashes.
    public static String normalize(String url) {
        return url.replaceAll("/+$", "");
    }

    // The version of the student-save body this client writes.
    public int version() {
        return 1;
    }

    // The class numbers of one grade, as the site lists them.
    public List<Integer> fetchGroups(String schoolId, String levelKey) throws IOException {
        try {
            JSONArray list = (JSONArray) fetchJson(schoolId, "/api/Class/GetClassesByGrade?gradeId=" + urlEncode(levelKey));
            List<Integer> classes = new java.util.ArrayList<>();
            for (int i = 0; i < list.length(); i++) classes.add(list.getJSONObject(i).getInt("classNumber"));
            return classes;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    // Class number to the codes of its students, from the grade's list.
    public Map<Integer, Set<String>> fetchClassMap(String schoolId, String levelKey) throws IOException {
        try {
            JSONArray roster = fetchRoster(schoolId, levelKey);
            Map<Integer, Set<String>> classes = new java.util.HashMap<>();
            for (int i = 0; i < roster.length(); i++) {
                JSONObject student = roster.getJSONObject(i);
                classes.computeIfAbsent(student.getInt("classNumber"), k -> new java.util.HashSet<>()).add(student.getString("studentCode"));
            }
            return classes;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    // Grade key to grade name (the levels of the edit sheet).
    public LinkedHashMap<String, String> levelNames(String schoolId) throws IOException {
        try {
            return grades(schoolId);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    // Sends one student's changes; the site's reply as text.
    public String fetchSaveResponse(String schoolId, JSONObject request) throws IOException {
        try {
            selectSchool(schoolId);
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        return new String(request(1048576, "POST", "/api/Student/UpdateStudentData", request.toString()), StandardCharsets.UTF_8);
    }

    // One class list file of a grade (classNumber holds the grade key, row the class number); kind
    // 18 is the PDF. The reply must be a PDF.
    public byte[] fetchBytes(String schoolId, String classNumber, int kind, int row) throws IOException {
        try {
            selectSchool(schoolId);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        byte[] file = request(16777216, "GET", "/api/Student/ClassListFile?gradeId=" + urlEncode(classNumber) + "&classNumber=" + row + "&type=" + kind, null);
        if (file.length < 5 || !new String(file, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) throw new IOException("الوزارة مرجعتش كشف الفصل كملف PDF");
        return file;
    }

    // Grade key to grade name, in the ministry's order.
    public LinkedHashMap<String, String> grades(String schoolId) throws Exception {
        JSONArray list = (JSONArray) fetchJson(schoolId, "/api/Grade/GetGradesBySchool");
        LinkedHashMap<String, String> grades = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) grades.put(list.getJSONObject(i).getString("gradeId"), list.getJSONObject(i).getString("gradeName"));
        return grades;
    }

    // The raw JSON list of one grade's transfers into the school (incoming) or out of it, the
    // confirmed ones when sent is set, else those still waiting.
    public String transfers(String schoolId, String gradeKey, boolean incoming, boolean sent) throws Exception {
        selectSchool(schoolId);
        return new String(request(8388608, "GET", "/api/Transfer/GetSchoolTransfers?gradeId=" + urlEncode(gradeKey) + "&direction=" + (incoming ? "to" : "from")
                + "&confirmed=" + sent, null), StandardCharsets.UTF_8);
    }

    // The school's exemptions report, read and checked as ReportPagesTask reads it (title, headers,
    // one row a student).
    public List<List<String>> loadReport(String schoolId) throws IOException {
        return (List<List<String>>) new ReportPagesTask(validator.activity, batch, schoolId, 5).get();
    }

    // One of the ministry's PDF reports (kind is the row of reportTypes) for the school; the
    // reply must be a PDF.
    public byte[] downloadReport(String schoolId, String scope, int kind, int row) throws IOException {
        if (kind < 0 || kind >= reportTypes.length) throw new IOException("نوع تقرير غير معروف");
        byte[] pdf;
        try {
            pdf = download(schoolId, "/api/Reports/SchoolReport?kind=" + urlEncode(reportTypes[kind][0]) + "&scope=" + urlEncode(scope) + "&row=" + row);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        if (pdf.length < 5 || !new String(pdf, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) throw new IOException("الوزارة مرجعتش التقرير كملف PDF");
        return pdf;
    }

    // The schools of an administration for a stage and a gender type (the transfer form's list).
    public JSONArray fetchSchools(String schoolId, String orgId, String stageCode, String genderType) throws Exception {
        return (JSONArray) fetchJson(schoolId, "/api/School/FindByOrgAndGender?OrgId=" + urlEncode(orgId) + "&StageCode=" + urlEncode(stageCode) + "&GenderType=" + urlEncode(genderType));
    }

    // The PDF of the student's latest transfer request from the school; it must read as a PDF.
    public byte[] fetchTransfer(String schoolId, String studentCode) throws Exception {
        selectSchool(schoolId);
        byte[] pdf = request(8388608, "GET", "/api/Transfer/PrintTransfer?studentCode=" + urlEncode(studentCode), null);
        if (pdf.length < 5 || !new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) throw new IOException("رد الوزارة مش ملف PDF");
        return pdf;
    }

    // The school's absence weeks and classes: {weeks: [{weekNo, weekName, fromDate, toDate,
    // daysCount}], classes: [{gradeId, gradeName, classNumber}]}.
    public JSONObject absenceSetup(String schoolId) throws Exception {
        return (JSONObject) fetchJson(schoolId, "/api/Absence/GetWeeksAndClasses");
    }

    // The students of a week, of the whole school or of one class (grade null for all): [{studentId,
    // studentCode, studentName, gradeId, gradeName, classNumber, absenceDays or null}].
    public JSONArray weekAbsence(String schoolId, int week, String grade, int classNumber) throws Exception {
        return (JSONArray) fetchJson(schoolId, "/api/Absence/GetWeekAbsence?weekNo=" + week + (grade == null ? "" : "&gradeId=" + urlEncode(grade) + "&classNumber=" + classNumber));
    }

    // Saves one class's days for a week: {gradeId, classNumber, weekNo, students: [{studentId,
    // studentCode, absenceDays}]}.
    public JSONObject saveWeek(String schoolId, JSONObject request) throws Exception {
        selectSchool(schoolId);
        return new JSONObject(new String(request(1048576, "POST", "/api/Absence/SaveWeekAbsence", request.toString()), StandardCharsets.UTF_8));
    }

    // Reads a class's week back: {students whose days on the site equal the given value, given
    // values}.
    public int[] fetchWeek(String schoolId, int grade, int classNumber, int week, LinkedHashMap values) throws IOException {
        try {
            JSONArray rows = weekAbsence(schoolId, week, String.valueOf(grade), classNumber);
            int found = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Object wanted = values.get(row.optString("studentCode"));
                if (wanted != null && !row.isNull("absenceDays") && row.getInt("absenceDays") == Integer.parseInt(CryptoUtils.normalizeDigits(wanted.toString().trim()))) found++;
            }
            return new int[]{found, values.size()};
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
