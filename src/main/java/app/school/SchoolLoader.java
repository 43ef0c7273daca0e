/*
 * Reads, in the background, the class numbers of one grade from the grade's student list, through
 * the stored session of the school.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.TreeSet;

import org.json.JSONArray;

public final class SchoolLoader implements CallableTask {
    public final MainActivity activity;
    public final CachedBatch batch;
    public final String gradeKey;
    public final String gradeLabel;
    public final int kind;

    public SchoolLoader(MainActivity activity, CachedBatch batch, String gradeKey, String gradeLabel, int kind) {
        this.activity = activity;
        this.batch = batch;
        this.gradeKey = gradeKey;
        this.gradeLabel = gradeLabel;
        this.kind = kind;
    }

    @Override
    public Object get() throws Exception {
        if (batch == null) throw new Exception("سجّل دخول المدرسة الأول");
        SchoolApiClient client = new SchoolApiClient(activity.licensedSchools(), batch, new SchoolPanelTask(activity, 3));
        JSONArray roster = client.fetchRoster(batch.key, gradeKey);
        TreeSet<Integer> classes = new TreeSet<>();
        for (int i = 0; i < roster.length(); i++) {
            int classNumber = roster.getJSONObject(i).optInt("classNumber", 0);
            if (classNumber > 0) classes.add(classNumber);
        }
        return classes;
    }
}
