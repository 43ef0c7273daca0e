/*
 * Receives the bytes of one downloaded class list and saves them under the school's name and the
 * class number; the row, the session and the school are kept for a download that must be retried.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class ClassListSaver implements ResultConsumer {
    public final int row;
    public final CachedBatch batch;
    public final MainActivity activity;
    public final String schoolId;
    public final String displayName;
    public final String classNumber;

    public ClassListSaver(int row, CachedBatch batch, MainActivity activity, String schoolId, String displayName, String classNumber) {
        this.row = row;
        this.batch = batch;
        this.activity = activity;
        this.schoolId = schoolId;
        this.displayName = displayName;
        this.classNumber = classNumber;
    }

    @Override
    public void accept(Object result) {
        activity.handleExportResult((byte[]) result,
                LicenseUtils.buildFileName("كشف " + displayName + " فصل " + row, activity.getSchoolDisplayName(schoolId), schoolId), "application/pdf");
    }
}
