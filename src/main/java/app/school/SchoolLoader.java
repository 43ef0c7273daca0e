/*
 * Reads, in the background, the class numbers of one grade from the grade's student list, through
 * the stored session of the school.
 */
package app.school;

import com.amintech.demo.MainActivity;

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
    public Object get() {
        throw new UnsupportedOperationException("F5");
    }
}
