/*
 * The group download of a school's transfer PDFs (TransferTask 0 shows its result): the requests
 * the school registered that still wait, read from every grade, and each one's PDF with up to three
 * attempts, in one ZIP beside a statement of what succeeded and what failed.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gathers each grade's waiting transfer requests, keyed by student code, then fetches every
 * student's PDF into an in-memory ZIP and adds a UTF-8 statement entry last. A student who fails
 * all three attempts is recorded and skipped, while an interruption ends the whole job. Grade
 * requests are paced by beforeRequest, and only attempts two and three are preceded by
 * beforeRetry.
 */
public final class TransferGroupTask implements CallableTask {
    public final MainActivity activity;
    public final String schoolCode;

    public TransferGroupTask(MainActivity activity, String schoolCode) {
        this.activity = activity;
        this.schoolCode = schoolCode;
    }

    // {zip bytes, the number saved, the statement, the failed students {name, code}}.
    @Override
    public Object get() {
        try {
            SchoolApiClient client = activity.createApiClient(schoolCode);
            LinkedHashMap<String, String[]> students = new LinkedHashMap<>();
            for (String grade : client.grades(schoolCode).keySet()) {
                SchoolApiClient.beforeRequest();
                JSONArray rows = new JSONArray(client.transfers(schoolCode, grade, false, false));
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // Keying by code means a student listed under several grades is fetched once,
                    // and keeps the position of their first listing.
                    students.put(FieldReader.first(row, "studenT_CODE"), new String[]{FieldReader.first(row, "studenT_NAME"), FieldReader.first(row, "studenT_CODE")});
                }
            }
            // Stops before any PDF is fetched, so an empty result never yields an empty ZIP.
            if (students.isEmpty()) throw new Exception("مفيش طلبات نقل مسجلة من المدرسة");
            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
            StringBuilder statement = new StringBuilder();
            List<String[]> failed = new ArrayList<>();
            int saved = 0;
            try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
                for (String[] student : students.values()) {
                    Exception last = null;
                    // For example, if attempts fail, fail, then succeed, beforeRetry runs twice
                    // and the student counts as saved.
                    for (int attempt = 1; attempt <= 3; attempt++) {
                        try {
                            if (attempt > 1) SchoolApiClient.beforeRetry();
                            byte[] pdf = client.fetchTransfer(schoolCode, student[1]);
                            zip.putNextEntry(new ZipEntry("SchoolDesk-transfer-" + student[1] + ".pdf"));
                            zip.write(pdf);
                            zip.closeEntry();
                            // Clearing the error of earlier attempts is what marks the student as
                            // saved.
                            last = null;
                            break;
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (Exception e) {
                            last = e;
                        }
                    }
                    if (last == null) {
                        saved++;
                        statement.append("✔ ").append(student[0]).append(" • ").append(student[1]).append("\n");
                    } else {
                        failed.add(student);
                        statement.append("✘ ").append(student[0]).append(" • ").append(student[1]).append(": ").append(ErrorFormatter.format(last)).append("\n");
                    }
                }
                // Written after the loop so that it lists every student's outcome.
                zip.putNextEntry(new ZipEntry("بيان النتائج.txt"));
                zip.write(statement.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            // The ZIP is read only after try-with-resources has closed it, which completes the
            // archive; trim drops the final newline.
            return new Object[]{zipBytes.toByteArray(), saved, statement.toString().trim(), failed};
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged rather than wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked exceptions pass through get(), whose interface declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
