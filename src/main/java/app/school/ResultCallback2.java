/*
 * Background work of the class-sheets and review downloads for the given grades of a school
 * (FetchTask, SchoolActionTask2 0). Kind 0 returns the class sheets as a ZIP in a ByteBufferState
 * for SchoolTaskCallback 12; kind 1 returns the grades' review as a ZIP in an EncodedBlob for
 * SchoolTaskCallback 14. The downloads are job F7's.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.LinkedHashMap;

public final class ResultCallback2 implements CallableTask {
    public final int kind;
    public final MainActivity activity;
    public final CachedBatch session;
    public final String schoolCode;
    /**
     * Grade key to grade label, one entry a grade to download.
     */
    public final LinkedHashMap grades;

    public ResultCallback2(MainActivity activity, CachedBatch session, String schoolCode, LinkedHashMap grades, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.schoolCode = schoolCode;
        this.grades = grades;
    }

    @Override
    public Object get() {
        throw new UnsupportedOperationException("F7");
    }
}
