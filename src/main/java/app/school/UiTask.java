/*
 * Runs one of three small follow-up actions for the main activity, chosen by the constructor. Kind
 * 0 shows a picker dialog built from a table of options. Kind 1 starts a background download of
 * one class list with its own failure handler. Kind 2 asks the server for a school's receipt
 * status and posts a view update to the UI thread. run() casts the generic value fields back, so
 * each field's type depends on kind.
 */
package app.school;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class UiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String code;
    public final Object firstValue;
    public final Object secondValue;
    public final Object thirdValue;
    public final Object fourthValue;

    /**
     * The slots are filled out of parameter order: the record goes to fourthValue, and the two
     * strings go to secondValue and thirdValue, which run() reads as key and label field.
     */
    public UiTask(MainActivity activity, String[][] list, String code, StudentRecord first, String second, String third) {
        this.kind = 0;
        this.activity = activity;
        this.firstValue = list;
        this.code = code;
        this.fourthValue = first;
        this.secondValue = second;
        this.thirdValue = third;
    }

    public UiTask(MainActivity activity, String code, TextView second, TextView third, Button fourth, LinearLayout fifth) {
        this.kind = 2;
        this.activity = activity;
        this.code = code;
        this.firstValue = second;
        this.secondValue = third;
        this.thirdValue = fourth;
        this.fourthValue = fifth;
    }

    /**
     * The slots are shuffled here as well: the row index sits in firstValue and the batch in
     * fourthValue.
     */
    public UiTask(MainActivity activity, String code, String first, String second, Integer third, CachedBatch fourth) {
        this.kind = 1;
        this.activity = activity;
        this.code = code;
        this.secondValue = first;
        this.thirdValue = second;
        this.firstValue = third;
        this.fourthValue = fourth;
    }

    @Override
    public final void run() {
        String code = this.code;
        Object fourthValue = this.fourthValue;
        Object thirdValue = this.thirdValue;
        Object secondValue = this.secondValue;
        Object firstValue = this.firstValue;
        switch (kind) {
            case 0: {
                String[][] fields = (String[][]) firstValue;
                StudentRecord student = (StudentRecord) fourthValue;
                String key = (String) secondValue;
                String labelField = (String) thirdValue;
                // The same fields array goes to both buildOptions and the click listener, so the
                // listener works from the rows behind the listed labels.
                ArrayList options = StudentEditUtils.buildOptions(fields);
                new AlertDialog.Builder(activity).setTitle(code).setItems((CharSequence[]) options.toArray(new String[0]), new StudentChoiceListener(activity, student, key, fields, labelField)).show();
                return;
            }
            case 1: {
                String classNumber = (String) secondValue;
                String displayName = (String) thirdValue;
                Integer rowIndex = (Integer) firstValue;
                CachedBatch loaded = (CachedBatch) fourthValue;
                // Unboxes the row index; a null Integer would throw NullPointerException here.
                int row = rowIndex;
                String schoolId = code;
                // The loader and the failure handler both receive the same batch, school id, class
                // number and row.
                activity.startBackgroundTask("تنزيل كشف الفصل", new SchoolBytesLoader(activity, loaded, schoolId, classNumber, row), new ClassListSaver(row, loaded, activity, schoolId, displayName, classNumber));
                return;
            }
            default: {
                String originalSchool = code;
                TextView status = (TextView) firstValue;
                TextView details = (TextView) secondValue;
                Button upload = (Button) thirdValue;
                LinearLayout row2 = (LinearLayout) fourthValue;
                JSONObject response;
                String error;
                try {
                    // The network call runs on whatever thread runs this task; only the view
                    // update is moved to the UI thread.
                    response = CryptoUtils.postSigned("receipt-status", MainActivity.getOrCreateAttestationKey(), new JSONObject().put("school", originalSchool));
                    error = null;
                } catch (Exception e) {
                    // A missing or blank exception message is replaced by a fixed fallback text,
                    // so the status line never shows an empty error.
                    error = (e.getMessage() == null || e.getMessage().trim().isEmpty()) ? "تعذر التحقق من حالة الإيصال" : e.getMessage();
                    response = null;
                }
                MainActivity activity2 = this.activity;
                // error is null after a successful call and response is null after a failure; the
                // updater uses error to choose between the error view and the status view.
                ReceiptViewUpdater updater = new ReceiptViewUpdater(error, status, details, upload, response, row2, activity2, originalSchool);
                activity2.runOnUiThread(new BackgroundAction(activity2, updater, 13));
                return;
            }
        }
    }
}
