/*
 * Background work of the class-sheets and review downloads for the given grades of a school
 * (FetchTask, ClassListTask 0). Kind 0 returns the class sheets as a ZIP in a ByteBufferState
 * for SchoolTaskCallback 12; kind 1 returns the grades' review as a ZIP in an EncodedBlob for
 * SchoolTaskCallback 14.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

public final class GradeZipTask implements CallableTask {
    public final int kind;
    public final MainActivity activity;
    public final CachedBatch session;
    public final String schoolCode;
    /**
     * Grade key to grade label, one entry a grade to download.
     */
    public final LinkedHashMap grades;

    public GradeZipTask(MainActivity activity, CachedBatch session, String schoolCode, LinkedHashMap grades, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.schoolCode = schoolCode;
        this.grades = grades;
    }

    // Kind 0: each grade's classes are found from its student list, then each class sheet is
    // downloaded; kind 1: each grade's review is downloaded. Every file goes into one ZIP with a
    // statement of what succeeded and what failed; a failed item does not stop the others.
    @Override
    public Object get() {
        try {
            SchoolApiClient client = new SchoolApiClient(CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools")), session, new SchoolPanelTask(activity, 3));
            client.selectSchool(schoolCode);
            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
            StringBuilder statement = new StringBuilder();
            int found = 0;
            int saved = 0;
            int unconfirmed = 0;
            try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
                for (Object item : grades.entrySet()) {
                    Map.Entry grade = (Map.Entry) item;
                    String gradeKey = (String) grade.getKey();
                    String gradeLabel = (String) grade.getValue();
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException("stopped");
                    TreeSet<Integer> classes = new TreeSet<>();
                    if (kind == 0) {
                        try {
                            SchoolApiClient.beforeRequest();
                            JSONArray roster = client.fetchRoster(schoolCode, gradeKey);
                            for (int i = 0; i < roster.length(); i++) classes.add(roster.getJSONObject(i).getInt("classNumber"));
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (Exception e) {
                            unconfirmed++;
                            statement.append("✘ ").append(gradeLabel).append(": قائمة الفصول لم تتأكد (").append(ErrorFormatter.format(e)).append(")\n");
                            continue;
                        }
                    } else {
                        classes.add(0);
                    }
                    for (int number : classes) {
                        found++;
                        String name = kind == 0 ? gradeLabel + " - فصل " + number : gradeLabel;
                        try {
                            SchoolApiClient.beforeRequest();
                            byte[] pdf = kind == 0
                                    ? client.fetchBytes(schoolCode, gradeKey, 18, number)
                                    : client.request(8388608, "GET", "/api/Reports/GradeStudentsReview?gradeId=" + SchoolApiClient.urlEncode(gradeKey), null);
                            if (pdf.length < 5 || !new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) throw new Exception("الملف مش PDF");
                            zip.putNextEntry(new ZipEntry(name.replaceAll("[\\\\/:*?\"<>|]", "_") + " • " + gradeKey + ".pdf"));
                            zip.write(pdf);
                            zip.closeEntry();
                            saved++;
                            statement.append("✔ ").append(name).append("\n");
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (Exception e) {
                            statement.append("✘ ").append(name).append(": ").append(ErrorFormatter.format(e)).append("\n");
                        }
                    }
                }
                zip.putNextEntry(new ZipEntry("بيان النتائج.txt"));
                zip.write(statement.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            if (kind == 0) {
                ByteBufferState state = new ByteBufferState();
                state.data = zipBytes.toByteArray();
                state.offset = saved;
                state.length = found;
                state.capacity = unconfirmed;
                state.text = statement.toString().trim();
                return state;
            }
            return new EncodedBlob(zipBytes.toByteArray(), saved, found, statement.toString().trim());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked exceptions pass through get(), whose interface declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
