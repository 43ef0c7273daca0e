/*
 * Performs one deferred UI action on the activity, chosen by kind, casting the untyped payload and
 * params to what that branch needs. Kind 0 opens a list of fixed count choices handled by
 * DialogChoiceListener. Kind 1 wraps the same fields in a SpreadsheetExport for focusedIndex. Any
 * other kind forwards everything to readSelectedWeek.
 */
package app.school;

import android.app.AlertDialog;

import com.amintech.demo.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

// Single Runnable whose action is chosen by kind.
public final class DialogTask implements Runnable {
    public final int kind;  // 0 = count picker dialog, 1 = hand off to focusedIndex, other = readSelectedWeek
    public final MainActivity activity;
    public final String title;
    public final Map params;
    public final int index;
    public final boolean flag;
    public final Object payload;
    public DialogTask(MainActivity activity, String title, Map params, int index, Object payload, boolean flag, int kind) { this.kind = kind; this.activity = activity; this.title = title; this.params = params; this.index = index; this.payload = payload; this.flag = flag; }
    /**
     * Roster variant: kind is always 1 here, so run passes the roster to focusedIndex.
     */
    public DialogTask(int index, ValidationResult roster, MainActivity activity, String title, Map params, boolean flag) { this.kind = 1; this.activity = activity; this.title = title; this.params = params; this.index = index; this.flag = flag; this.payload = roster; }
    @SuppressWarnings("unchecked")
    @Override public void run() {
        switch (kind) {
            case 0: {
                // For kinds 0 and 1 the payload must be a ValidationResult, or this cast throws
                // ClassCastException.
                ValidationResult roster = (ValidationResult) payload;
                // Fixed choices; the listener receives the position tapped in this array.
                String[] counts = {"10", "15", "20", "30", "40", "50"};
                new AlertDialog.Builder(activity).setItems(counts, new DialogChoiceListener(index, roster, activity, title, params, flag)).show(); break;
            }
            case 1: {
                ValidationResult roster = (ValidationResult) payload;
                activity.focusedIndex(new SpreadsheetExport(index, roster, activity, title, params, flag)); break;
            }
            default: {
                // The default branch requires params to be a LinkedHashMap and payload a
                // CachedBatch.
                LinkedHashMap finalMap = (LinkedHashMap) params;
                CachedBatch snapshot = (CachedBatch) payload;
                activity.readSelectedWeek(title, finalMap, index, snapshot, flag); break;
            }
        }
    }
}
