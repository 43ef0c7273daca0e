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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolServer {
    private final HttpServer server;
    private final JSONObject data;
    // Issued token -> school code.
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    // Uploaded absence days: "school/grade/class/week/student code" -> days.
    private final Map<String, Integer> absences = new ConcurrentHashMap<>();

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
        byte[] out = (status == 200 ? String.valueOf(reply) : "{\"message\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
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
            case "GET /api/Student/GetStudentData":
                for (JSONObject s : list(school.getJSONArray("students"))) {
                    if (s.getString("studentCode").equals(q.get("studentCode"))) return new JSONObject(s.toString()).put("schoolCode", school.getString("code")).put("className", className(school, s));
                }
                return null;
            case "GET /api/Absence/GetWeeksAndClasses":
                return weeksAndClasses(school);
            case "GET /api/Absence/GetWeekAbsence":
                return weekAbsence(school, q);
            case "POST /api/Absence/SaveWeekAbsence":
                return saveWeekAbsence(school, new JSONObject(body));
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
