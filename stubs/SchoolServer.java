/*
 * Stands in for the ministry's school API (the site SchoolApiClient calls, default
 * https://studaapi.emis.gov.eg) and for the sign-in's login response. An in-process HTTP server on
 * 127.0.0.1 that answers only the paths the client calls, each reply computed from
 * stubs/school-data.json (schools, their grades and classes, students, excluded categories) and
 * the request. POST /api/Account/Login issues a token for the school whose account matches; every
 * other path needs that token (Bearer) and the token's school in the SchoolCode header, else 401.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolServer {
    private final HttpServer server;
    private final JSONObject data;
    // Issued token -> school code.
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    // Uploaded absence days: "school/grade/class/week/student code" -> days.
    private final Map<String, Integer> absences = new ConcurrentHashMap<>();
    // Registered transfer requests and created relative records, numbered in order; later reads show them.
    private final List<JSONObject> transfers = new CopyOnWriteArrayList<>();
    private final List<JSONObject> relatives = new CopyOnWriteArrayList<>();
    private final AtomicLong numbers = new AtomicLong(700000);

    private SchoolServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    public static SchoolServer start() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/school-data.json")), StandardCharsets.UTF_8));
        SchoolServer stub = new SchoolServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), data);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/api/Account/Login") && ex.getRequestMethod().equals("POST")) {
                reply = login(body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } else {
                JSONObject school = schoolOf(ex);
                reply = school == null ? null : answer(ex.getRequestMethod() + " " + path, query(ex), school, body);
                if (school == null) status = 401;
            }
            if (reply == null && status == 200) status = 404;
            if (reply instanceof Integer) status = (Integer) reply;
        } catch (Exception e) {
            status = 400;
            reply = null;
        }
        byte[] out = status == 200 && reply instanceof byte[] ? (byte[]) reply : (status == 200 ? String.valueOf(reply) : "{\"message\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 && reply instanceof byte[] ? "application/pdf" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // The login response: a token whose payload carries exp (seconds), the school and the e-mail.
    private Object login(JSONObject request) throws Exception {
        for (JSONObject school : list(data.getJSONArray("schools"))) {
            JSONObject account = school.getJSONObject("account");
            if (!account.getString("email").equalsIgnoreCase(request.optString("email")) || !account.getString("password").equals(request.optString("password"))) continue;
            JSONObject claims = new JSONObject().put("exp", System.currentTimeMillis() / 1000 + 8 * 3600).put("sub", account.getString("email")).put("schoolId", school.getString("code"));
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            // The third part is a random UUID rather than an HMAC-SHA256 over the first two parts,
            // as the HS256 header would require. So a token is accepted only because it is in this
            // server's token map, and no signature is ever checked.
            String token = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            tokens.put(token, school.getString("code"));
            return new JSONObject().put("token", token).put("loginEmail", account.getString("email")).put("schoolId", school.getString("code"))
                    .put("schoolName", school.getString("name")).put("stageId", school.getString("stageId")).put("stageName", school.getString("stageName"));
        }
        return 401;
    }

    // The school of an issued, unexpired token, when the SchoolCode header names it too.
    private JSONObject schoolOf(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String code = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (code == null || !code.equals(ex.getRequestHeaders().getFirst("SchoolCode"))) return null;
        String payload = new String(Base64.getUrlDecoder().decode(auth.substring(7).split("\\.")[1]), StandardCharsets.UTF_8);
        if (new JSONObject(payload).getLong("exp") * 1000 <= System.currentTimeMillis()) return null;
        for (JSONObject school : list(data.getJSONArray("schools"))) if (school.getString("code").equals(code)) return school;
        return null;
    }

    private Object answer(String call, Map<String, String> q, JSONObject school, String body) throws Exception {
        switch (call) {
            case "GET /api/School/GetSchoolData":
                JSONObject meta = new JSONObject().put("schoolName", school.getString("name")).put("stage", school.getString("stageName"));
                for (String key : new String[]{"governorate", "administration", "serial", "building", "statistical", "type"}) meta.put(key, school.getString(key));
                return meta;
            case "GET /api/Reports/SchoolReport":
                return schoolReport(school, q);
            case "GET /api/Grade/GetGradesBySchool":
                JSONArray grades = new JSONArray();
                for (JSONObject g : list(school.getJSONArray("grades"))) grades.put(new JSONObject().put("gradeId", g.getString("id")).put("gradeName", g.getString("name")));
                return grades;
            case "GET /api/Student/GetStudentsByGrade":
                JSONArray roster = new JSONArray();
                for (JSONObject s : list(school.getJSONArray("students"))) {
                    if (!s.getString("gradeId").equals(q.get("gradeId"))) continue;
                    roster.put(new JSONObject().put("studentCode", s.getString("studentCode")).put("studentName", s.getString("studentName"))
                            .put("classNumber", s.getInt("classNumber")).put("className", className(school, s)));
                }
                return roster;
            case "GET /api/Student/ClassListFile":
                return classListFile(school, q);
            case "GET /api/Reports/GradeStudentsReview":
                return gradeReview(school, q.get("gradeId"));
            case "GET /api/Student/GetStudentData":
                for (JSONObject s : list(school.getJSONArray("students"))) {
                    if (s.getString("studentCode").equals(q.get("studentCode"))) return editable(new JSONObject(s.toString()).put("schoolCode", school.getString("code")).put("className", className(school, s)));
                }
                return null;
            case "GET /api/Student/SearchByNationalId":
                return byNationalId(q.getOrDefault("nationalId", ""));
            case "GET /api/UnifiedEmails/GetStudentEmailInfo":
                return unifiedEmail(school, q.getOrDefault("StudentCode", ""));
            case "GET /api/Absence/GetWeeksAndClasses":
                return weeksAndClasses(school);
            case "GET /api/Absence/GetWeekAbsence":
                return weekAbsence(school, q);
            case "POST /api/Absence/SaveWeekAbsence":
                return saveWeekAbsence(school, new JSONObject(body));
            case "POST /api/Student/UpdateStudentData":
                return updateStudent(school, new JSONObject(body));
            case "GET /api/Class/GetClassesByGrade":
                return classesOf(school, q.get("gradeId"));
            case "GET /api/Student/GetTransferedStudentByStudentCodeAndSchool":
                return transferStudent(school, q.get("studentCode"));
            case "GET /api/Transfer/PrintTransfer":
                return transferPdf(school, q.get("studentCode"));
            case "POST /api/Transfer/RegisterNewTransport":
                return registerTransfer(school, new JSONObject(body));
            case "GET /api/Transfer/GetSchoolTransfers":
                return schoolTransfers(school, q.get("gradeId"), "to".equals(q.get("direction")), "true".equals(q.get("confirmed")));
            case "GET /api/RelatedTo/GetRelatedToByMapForTransfer":
                return data.getJSONArray("relatedTo");
            case "GET /api/Mudria":
            case "GET /api/Edara":
            case "GET /api/School/FindByOrg":
            case "GET /api/School/FindByOrgAndGender":
                return transferPlaces(call, q);
            case "POST /api/StudentEduRelativeData/CreateNewStudentEduRelative":
                return createRelative(school, new JSONObject(body));
            case "GET /api/StudentEduRelativeData/GetStudentExecludedExpenses":
                return exemptions(school);
            case "POST /api/ExecludedTypes":
                return data.getJSONArray("excludedTypes");
            default:
                return null;
        }
    }

    // "grade name / class number", e.g. "الصف الأول الابتدائي / 2".
    private static String className(JSONObject school, JSONObject student) throws Exception {
        for (JSONObject g : list(school.getJSONArray("grades"))) if (g.getString("id").equals(student.getString("gradeId"))) return g.getString("name") + " / " + student.getInt("classNumber");
        return "";
    }

    // The school's absence weeks {weekNo, weekName, fromDate, toDate, daysCount} and its classes
    // {gradeId, gradeName, classNumber}, from its data.
    private static JSONObject weeksAndClasses(JSONObject school) throws Exception {
        JSONArray weeks = new JSONArray();
        JSONArray plan = school.optJSONArray("weeks");
        for (int i = 0; plan != null && i < plan.length(); i++) {
            JSONObject w = plan.getJSONObject(i);
            weeks.put(new JSONObject().put("weekNo", w.getInt("weekNo")).put("weekName", "الأسبوع " + w.getInt("weekNo") + " (" + w.getString("from") + " - " + w.getString("to") + ")")
                    .put("fromDate", w.getString("from")).put("toDate", w.getString("to")).put("daysCount", w.getInt("days")));
        }
        JSONArray classes = new JSONArray();
        for (JSONObject g : list(school.getJSONArray("grades"))) {
            for (int i = 0; i < g.getJSONArray("classes").length(); i++) classes.put(new JSONObject().put("gradeId", g.getString("id")).put("gradeName", g.getString("name")).put("classNumber", g.getJSONArray("classes").getInt(i)));
        }
        return new JSONObject().put("weeks", weeks).put("classes", classes);
    }

    // The days a week of the school allows; 0 when the week is not one of its weeks.
    private static int weekDays(JSONObject school, int week) throws Exception {
        JSONArray plan = school.optJSONArray("weeks");
        for (int i = 0; plan != null && i < plan.length(); i++) if (plan.getJSONObject(i).getInt("weekNo") == week) return plan.getJSONObject(i).getInt("days");
        return 0;
    }

    // The students of a week (of one class when gradeId and classNumber are given) with the days
    // uploaded for them, null where none were.
    private Object weekAbsence(JSONObject school, Map<String, String> q) throws Exception {
        int week = Integer.parseInt(q.get("weekNo"));
        if (weekDays(school, week) == 0) return 404;
        JSONArray rows = new JSONArray();
        for (JSONObject s : list(school.getJSONArray("students"))) {
            if (q.containsKey("gradeId") && !(s.getString("gradeId").equals(q.get("gradeId")) && String.valueOf(s.getInt("classNumber")).equals(q.get("classNumber")))) continue;
            Integer days = absences.get(school.getString("code") + "/" + s.getString("gradeId") + "/" + s.getInt("classNumber") + "/" + week + "/" + s.getString("studentCode"));
            rows.put(new JSONObject().put("studentId", s.getString("nationalId")).put("studentCode", s.getString("studentCode")).put("studentName", s.getString("studentName"))
                    .put("gradeId", s.getString("gradeId")).put("gradeName", className(school, s).split(" / ")[0]).put("classNumber", s.getInt("classNumber"))
                    .put("absenceDays", days == null ? JSONObject.NULL : days));
        }
        return rows;
    }

    // Keeps a class's days for a week {gradeId, classNumber, weekNo, students: [{studentCode,
    // absenceDays}]}: every student must be of that class and every value from 0 to the week's days.
    private Object saveWeekAbsence(JSONObject school, JSONObject request) throws Exception {
        int week = request.getInt("weekNo");
        int max = weekDays(school, week);
        String grade = request.getString("gradeId");
        int cls = request.getInt("classNumber");
        Map<String, Integer> accepted = new java.util.LinkedHashMap<>();
        JSONArray students = request.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject row = students.getJSONObject(i);
            int days = row.getInt("absenceDays");
            boolean inClass = false;
            for (JSONObject s : list(school.getJSONArray("students"))) inClass |= s.getString("studentCode").equals(row.getString("studentCode")) && s.getString("gradeId").equals(grade) && s.getInt("classNumber") == cls;
            if (max == 0 || !inClass || days < 0 || days > max) return 400;
            accepted.put(school.getString("code") + "/" + grade + "/" + cls + "/" + week + "/" + row.getString("studentCode"), days);
        }
        absences.putAll(accepted);
        return new JSONObject().put("savedCount", accepted.size());
    }

    // A ministry report as a small PDF made from the school's students: kind "count-<field>"
    // counts the students of each grade by the field's value, "list-<field>" lists each student's
    // code, grade, class and the field. An unknown kind is a 400.
    private static Object schoolReport(JSONObject school, Map<String, String> q) throws Exception {
        String kind = q.getOrDefault("kind", "");
        String field = kind.substring(kind.indexOf('-') + 1);
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("School " + school.getString("code") + " report " + kind);
        if (kind.startsWith("count-")) {
            java.util.TreeMap<String, Integer> counts = new java.util.TreeMap<>();
            for (JSONObject s : list(school.getJSONArray("students"))) counts.merge(s.getString("gradeId") + " | " + s.optString(field, "-"), 1, Integer::sum);
            for (Map.Entry<String, Integer> c : counts.entrySet()) lines.add(c.getKey() + " | " + c.getValue());
        } else if (kind.startsWith("list-")) {
            for (JSONObject s : list(school.getJSONArray("students"))) lines.add(s.getString("studentCode") + " | " + s.getString("gradeId") + " | " + s.getInt("classNumber") + " | " + s.optString(field, "-"));
        } else {
            return 400;
        }
        return pdf(lines);
    }

    // The list of one class of a grade as a small PDF: each student's code, name, birth date and
    // gender, in the order of the codes. A class without students is a 404.
    private static Object classListFile(JSONObject school, Map<String, String> q) throws Exception {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (JSONObject s : list(school.getJSONArray("students"))) {
            if (!s.getString("gradeId").equals(q.get("gradeId")) || !String.valueOf(s.getInt("classNumber")).equals(q.get("classNumber"))) continue;
            lines.add(s.getString("studentCode") + " | " + s.getString("studentName") + " | " + s.optString("birthDate", "").replaceAll("T.*", "") + " | " + s.optString("genderDesc", ""));
        }
        if (lines.isEmpty()) return null;
        java.util.Collections.sort(lines);
        lines.add(0, "School " + school.getString("code") + " grade " + q.get("gradeId") + " class " + q.get("classNumber"));
        return pdf(lines);
    }

    // The review of one grade's student data as a small PDF: each student's code, national ID,
    // birth date, guardian and mobile, in the order of the codes. A grade without students is a 404.
    private static Object gradeReview(JSONObject school, String gradeId) throws Exception {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (JSONObject s : list(school.getJSONArray("students"))) {
            if (!s.getString("gradeId").equals(gradeId)) continue;
            lines.add(s.getString("studentCode") + " | " + s.getString("nationalId") + " | " + s.optString("birthDate", "").replaceAll("T.*", "") + " | " + s.optString("guardianName", "-") + " | " + s.optString("mobileNumber", "-"));
        }
        if (lines.isEmpty()) return null;
        java.util.Collections.sort(lines);
        lines.add(0, "School " + school.getString("code") + " grade " + gradeId + " review");
        return pdf(lines);
    }

    // A one-page PDF with one text line a line (text outside ASCII as UTF-16 hex strings).
    private static byte[] pdf(java.util.List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL\n");
        for (String line : lines) {
            StringBuilder hex = new StringBuilder("FEFF");
            for (char ch : line.toCharArray()) hex.append(String.format("%04X", (int) ch));
            text.append('<').append(hex).append("> Tj T*\n");
        }
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.toString().getBytes(StandardCharsets.UTF_8).length + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        java.util.List<Integer> offsets = new java.util.ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.toString().getBytes(StandardCharsets.UTF_8).length);
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.toString().getBytes(StandardCharsets.UTF_8).length;
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    // The fields the student editor reads, beside the stored ones: the four name parts (three
    // words and the rest, unless a save stored them), levelId and classId.
    private static JSONObject editable(JSONObject s) throws Exception {
        String[] words = s.getString("studentName").trim().split("\\s+");
        String[] keys = {"firstName", "fatherName", "gFatherName", "familyName"};
        for (int i = 0; i < 4; i++) {
            String part = i < 3 ? (i < words.length ? words[i] : "") : (words.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(words, 3, words.length)) : "");
            if (!s.has(keys[i])) s.put(keys[i], part);
        }
        return s.put("levelId", s.getString("gradeId")).put("classId", String.valueOf(s.getInt("classNumber")));
    }

    // The ministry's central search: every student of any school whose national ID is the asked
    // one, with the student's school, its directorate and administration, and class (an empty
    // list when none).
    private JSONArray byNationalId(String nationalId) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject school : list(data.getJSONArray("schools"))) {
            for (JSONObject s : list(school.getJSONArray("students"))) {
                if (!s.getString("nationalId").equals(nationalId)) continue;
                JSONObject record = new JSONObject().put("schoolCode", school.getString("code")).put("schoolName", school.getString("name")).put("className", className(school, s))
                        .put("mudName", school.getString("governorate")).put("edaraName", school.getString("administration"));
                for (String key : new String[]{"studentCode", "nationalId", "studentName", "genderDesc", "birthDate", "gradeId", "classNumber", "statusDesc"}) record.put(key, s.get(key));
                found.put(record);
            }
        }
        return found;
    }

    // A student of the school and the unified e-mail addresses the data gives the code (none, one
    // or more); a code outside the school is a 404.
    private JSONObject unifiedEmail(JSONObject school, String studentCode) throws Exception {
        for (JSONObject s : list(school.getJSONArray("students"))) {
            if (!s.getString("studentCode").equals(studentCode)) continue;
            JSONArray emails = new JSONArray();
            for (JSONObject entry : list(data.getJSONArray("unifiedEmails"))) {
                if (!entry.getString("studentCode").equals(studentCode)) continue;
                for (int i = 0; i < entry.getJSONArray("emails").length(); i++) emails.put(new JSONObject().put("email", entry.getJSONArray("emails").getString(i)));
            }
            return new JSONObject().put("studentCode", studentCode).put("studentName", s.getString("studentName")).put("emails", emails);
        }
        return null;
    }

    // A save of one student's fields, kept in the data so later reads show it. A grade or class
    // must be one of the school's; a move to another grade resets the languages, as the site does.
    private static JSONObject updateStudent(JSONObject school, JSONObject request) throws Exception {
        JSONObject student = null;
        for (JSONObject s : list(school.getJSONArray("students"))) if (s.getString("studentCode").equals(request.optString("studentCode"))) student = s;
        if (student == null) return new JSONObject().put("success", false).put("message", "الطالب مش موجود في المدرسة");
        String grade = request.optString("levelId", student.getString("gradeId"));
        boolean known = !request.has("classId");
        if (!known) for (JSONObject c : list(classesOf(school, grade))) known |= String.valueOf(c.getInt("classNumber")).equals(request.getString("classId"));
        if (!known) return new JSONObject().put("success", false).put("message", "الفصل مش موجود في الصف");
        for (String key : new String[]{"motherFullName", "address", "phoneNumber", "mobileNumber", "religionId", "statusId", "languageId1", "languageId2", "mergeId"}) {
            if (request.has(key)) student.put(key, request.getString(key));
        }
        if (request.has("firstName")) {
            String[] keys = {"firstName", "fatherName", "gFatherName", "familyName"};
            StringBuilder name = new StringBuilder();
            for (String key : keys) {
                student.put(key, request.optString(key, ""));
                if (!request.optString(key, "").isEmpty()) name.append(name.length() > 0 ? " " : "").append(request.getString(key));
            }
            student.put("studentName", name.toString());
        }
        if (request.has("classId")) student.put("classNumber", Integer.parseInt(request.getString("classId")));
        if (!grade.equals(student.getString("gradeId"))) {
            student.put("gradeId", grade);
            student.remove("languageId1");
            student.remove("languageId2");
        }
        return new JSONObject().put("success", true).put("message", "تم الحفظ");
    }

    // The class numbers of a grade: [{classNumber}].
    private static JSONArray classesOf(JSONObject school, String grade) throws Exception {
        JSONArray classes = new JSONArray();
        for (JSONObject g : list(school.getJSONArray("grades"))) {
            if (!g.getString("id").equals(grade)) continue;
            for (int i = 0; i < g.getJSONArray("classes").length(); i++) classes.put(new JSONObject().put("classNumber", g.getJSONArray("classes").getInt(i)));
        }
        return classes;
    }

    private static JSONObject student(JSONObject school, String code) throws Exception {
        for (JSONObject s : list(school.getJSONArray("students"))) if (s.getString("studentCode").equals(code)) return s;
        return null;
    }

    // The student as the transfer form reads them: ids, birth date, class, genders and the
    // relative records created for them so far.
    private Object transferStudent(JSONObject school, String code) throws Exception {
        JSONObject s = student(school, code);
        if (s == null) return null;
        JSONArray own = new JSONArray();
        for (JSONObject r : relatives) if (r.getString("studentCode").equals(code) && r.getString("schoolCode").equals(school.getString("code"))) own.put(r);
        return new JSONObject().put("studentCode", code).put("studentId", school.getString("code") + code).put("studentName", s.getString("studentName"))
                .put("nationalId", s.getString("nationalId")).put("birthDate", s.getString("birthDate")).put("classCode", s.getInt("classNumber"))
                .put("gradeId", s.getString("gradeId")).put("schoolCode", school.getString("code")).put("genderType", "ذكر".equals(s.getString("genderDesc")) ? "1" : "2")
                .put("schooL_GENDER_TYPE", school.optString("genderType", "3")).put("relatives", own);
    }

    // The directorates, the administrations of one, and the schools of an administration for a
    // stage (and a gender type when asked).
    private Object transferPlaces(String call, Map<String, String> q) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject d : list(data.getJSONArray("directorates"))) {
            if (call.endsWith("/Mudria")) out.put(new JSONObject().put("brchCode", d.getString("brchCode")).put("brchDesc", d.getString("brchDesc")));
            for (JSONObject a : list(d.getJSONArray("administrations"))) {
                if (call.endsWith("/Edara") && d.getString("brchCode").equals(q.get("MudrialCode"))) out.put(new JSONObject().put("orgId", a.getString("orgId")).put("orgName", a.getString("orgName")));
                if (!call.contains("FindByOrg") || !a.getString("orgId").equals(q.get("OrgId"))) continue;
                for (JSONObject s : list(a.getJSONArray("schools"))) {
                    if (s.getString("stageCode").equals(q.get("StageCode")) && (!call.endsWith("Gender") || s.getString("genderType").equals(q.get("GenderType")))) out.put(s);
                }
            }
        }
        return out;
    }

    // Keeps a transfer of one of the school's students to a school the lists offer; the reply
    // is its request number.
    private Object registerTransfer(JSONObject school, JSONObject t) throws Exception {
        JSONObject s = student(school, t.optString("studentCode"));
        JSONObject target = null;
        for (JSONObject d : list(data.getJSONArray("directorates"))) for (JSONObject a : list(d.getJSONArray("administrations"))) for (JSONObject c : list(a.getJSONArray("schools"))) {
            if (c.getString("bchCode").equals(t.optString("toSchoolCode"))) target = c;
        }
        if (s == null || target == null || !t.optString("guardianNationalId").matches("[0-9]{14}") || t.optString("transferReason").isEmpty()) return 400;
        long number = numbers.incrementAndGet();
        transfers.add(new JSONObject().put("id", number).put("fromSchool", school.getString("code")).put("toSchool", target.getString("bchCode"))
                .put("gradeId", s.getString("gradeId")).put("studenT_CODE", s.getString("studentCode")).put("studenT_NAME", s.getString("studentName"))
                .put("naT_ID", s.getString("nationalId")).put("clasS_NAME", className(school, s)).put("insert_date", java.time.LocalDateTime.now().withNano(0).toString())
                .put("tranS_REASON", t.getString("transferReason")).put("responS_NAME", t.optString("guardianName")).put("mobile", t.optString("guardianMobile"))
                .put("confirmation_date", JSONObject.NULL));
        return number;
    }

    // The PDF of the student's latest transfer request from the school; null when there is none.
    private Object transferPdf(JSONObject school, String code) throws Exception {
        JSONObject last = null;
        for (JSONObject t : transfers) if (t.getString("fromSchool").equals(school.getString("code")) && t.getString("studenT_CODE").equals(code)) last = t;
        if (last == null) return null;
        return pdf(java.util.Arrays.asList("Transfer request " + last.getLong("id"), "Student " + code + " | " + last.getString("studenT_NAME") + " | " + last.getString("naT_ID"),
                "From school " + last.getString("fromSchool") + " to school " + last.getString("toSchool"), "Registered " + last.getString("insert_date")));
    }

    // The school's transfers of one grade, into it ("to") or out of it, confirmed or not.
    private Object schoolTransfers(JSONObject school, String gradeId, boolean into, boolean confirmed) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject t : transfers) {
            if (t.getString(into ? "toSchool" : "fromSchool").equals(school.getString("code")) && t.getString("gradeId").equals(gradeId) && t.isNull("confirmation_date") != confirmed) out.put(t);
        }
        return out;
    }

    // Keeps a relative record of one of the school's students; the reply is its number.
    private Object createRelative(JSONObject school, JSONObject r) throws Exception {
        boolean known = false;
        for (JSONObject k : list(data.getJSONArray("relatedTo"))) known |= k.getInt("relatedToId") == r.optInt("relatedToId");
        if (student(school, r.optString("studentCode")) == null || !known || !r.optString("relativeNationalId").matches("[0-9]{14}") || r.optString("relativeName").isEmpty()) return 400;
        long number = numbers.incrementAndGet();
        relatives.add(new JSONObject(r.toString()).put("id", number).put("schoolCode", school.getString("code")));
        return number;
    }

    // The school's exemptions, with the student's name, ID, grade and class from its data.
    private Object exemptions(JSONObject school) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject e : list(data.getJSONArray("exemptions"))) {
            JSONObject s = e.getString("schoolCode").equals(school.getString("code")) ? student(school, e.getString("studentCode")) : null;
            if (s == null) continue;
            String type = "";
            for (JSONObject k : list(data.getJSONArray("excludedTypes"))) if (k.getInt("id") == e.getInt("excludedTypeId")) type = k.getString("name");
            String name = className(school, s);
            out.put(new JSONObject().put("schoolCode", school.getString("code")).put("studentCode", s.getString("studentCode")).put("studentName", s.getString("studentName"))
                    .put("nationalId", s.getString("nationalId")).put("gradeName", name.split(" / ")[0]).put("className", name).put("exemptionType", type)
                    .put("exemptionReason", e.getString("reason")).put("amount", e.get("amount")).put("decisionDate", e.getString("decisionDate")).put("status", e.getString("status")));
        }
        return out;
    }

    private static Map<String, String> query(HttpExchange ex) throws Exception {
        Map<String, String> q = new ConcurrentHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) q.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return q;
    }

    private static JSONObject[] list(JSONArray array) throws Exception {
        JSONObject[] items = new JSONObject[array.length()];
        for (int i = 0; i < items.length; i++) items[i] = array.getJSONObject(i);
        return items;
    }
}
