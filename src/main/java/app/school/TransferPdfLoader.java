/*
 * Works on one school with a shared string array, on either side of a background job: get() makes
 * the transfer PDF of the student the array describes, and accept() shows a student lookup's
 * result (JsonUtils.toResult's text) with the status message the lookup left in the array; an
 * online lookup leaves none and is shown as a read from the ministry.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class TransferPdfLoader implements CallableTask, ResultConsumer {
    public final MainActivity activity;
    public final String schoolId;
    public final String[] values;

    public TransferPdfLoader(MainActivity activity, String schoolId, String[] values) {
        this.activity = activity;
        this.schoolId = schoolId;
        this.values = values;
    }

    // The transfer PDF of the student whose code is values[1].
    @Override
    public Object get() {
        try {
            return activity.createApiClient(schoolId).fetchTransfer(schoolId, values[1]);
        } catch (Exception e) {
            throw new IllegalStateException(ErrorFormatter.format(e), e);
        }
    }

    @Override
    public void accept(Object result) {
        activity.showSearchResult(schoolId, (String) result, values[0].isEmpty() ? "قراءة فقط من الوزارة" : values[0]);
    }
}
