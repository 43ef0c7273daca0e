/*
 * The per-row action ("نسخ") of the batch national-ID results table (BatchLookupTask, code 1), run
 * through ClickActionListener 3, which shows any failure; record is null for a row without a
 * result. It copies the row's student as the result text; a row without a result says so.
 */
package app.school;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

public final class RecordClickHandler implements Runnable {
    public final MainActivity activity;
    public final JSONObject record;

    public RecordClickHandler(MainActivity activity, JSONObject record, int action) {
        this.activity = activity;
        this.record = record;
    }

    @Override
    public final void run() {
        if (record == null) {
            UiHelper.showMessage(activity, "مفيش نتيجة متحققة للرقم ده");
            return;
        }
        activity.copyResult((String) JsonUtils.toResult(record));
    }
}
