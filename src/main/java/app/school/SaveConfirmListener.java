/*
 * Handles the confirming button of a dialog in MainActivity. When pendingCount is positive it asks
 * for a second confirmation, and otherwise it calls activity.absenceFlagged at once. The second
 * dialog's positive button passes the same school code, items and records to a
 * DialogActionListener of kind 2, and its negative button only dismisses it. The constructor
 * stores references to the caller's lists, so both dialogs work on those same lists and not on
 * copies.
 */
package app.school;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;

public final class SaveConfirmListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public final int pendingCount;

    public final int atRiskCount;

    public final String schoolCode;

    public final ArrayList items;

    public final ArrayList records;

    public SaveConfirmListener(MainActivity activity, int pendingCount, int atRiskCount, String schoolCode, ArrayList items, ArrayList records) {
        this.activity = activity;
        this.pendingCount = pendingCount;
        this.atRiskCount = atRiskCount;
        this.schoolCode = schoolCode;
        this.items = items;
        this.records = records;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int pending = pendingCount;
        // A count of zero or below never shows the extra dialog and goes straight to
        // absenceFlagged.
        if (pending > 0) {
            // A second confirmation before the changes are saved on the site
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            StringBuilder message = new StringBuilder("تأكيد إضافي: تغيير صف أو فصل أو حالة قيد لـ ").append(pending).append(" تلميذ");
            int atRisk = atRiskCount;
            // The at-risk clause is added only when atRiskCount is above zero. For example,
            // pending 5 with atRisk 2 names both numbers, while pending 5 with atRisk 0 names only
            // the 5.
            builder.setMessage(message.append(atRisk > 0 ? "، منهم " + atRisk + " بحالة قيد ثقيلة" : "").append(". ده بيتحفظ على الموقع فعلًا.").toString())
                    .setPositiveButton("أؤكد", new DialogActionListener(activity, schoolCode, items, records, 2))
                    .setNegativeButton("إلغاء", null).show();
        } else { activity.absenceFlagged(schoolCode, items, records); }
    }
}
