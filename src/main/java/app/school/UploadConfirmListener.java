/*
 * Dialog button listener that starts a AbsenceUploadTask through the activity's runSafely, using all the
 * state captured at construction, unless it was built as cancelled. The button index is ignored,
 * so the same action runs for whichever button it is attached to.
 */
package app.school;

import android.content.DialogInterface;

import com.amintech.demo.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UploadConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * When true the click does nothing, so the same class can serve a dismiss button.
     */
    public final boolean cancelled;
    public final int kind;
    public final ValidationResult filter;
    public final String text;
    public final CachedBatch group;
    public final int count;
    public final ValidationResult filter2;
    public final LinkedHashMap params;
    public final Map params2;
    public final int first;
    public final int last;

    public UploadConfirmListener(MainActivity mainActivity, boolean z, int i, ValidationResult validationResult, String str, CachedBatch cachedBatch, int i2, ValidationResult validationResult2, LinkedHashMap linkedHashMap, Map map, int i3, int i4) {
        this.activity = mainActivity;
        this.cancelled = z;
        this.kind = i;
        this.filter = validationResult;
        this.text = str;
        this.group = cachedBatch;
        this.count = i2;
        this.filter2 = validationResult2;
        this.params = linkedHashMap;
        this.params2 = map;
        this.first = i3;
        this.last = i4;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (this.cancelled) {
            return;
        }
        MainActivity mainActivity = this.activity;
        // Every captured field except cancelled is forwarded in constructor order; cancelled only
        // decides whether the call happens.
        mainActivity.runSafely(new AbsenceUploadTask(mainActivity, this.kind, this.filter, this.text, this.group, this.count, this.filter2, this.params, this.params2, this.first, this.last));
    }
}
