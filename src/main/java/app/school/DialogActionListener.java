/*
 * Positive button of the extra confirmation in SaveConfirmListener (code 2): goes on with the
 * same call that the first dialog makes when no extra confirmation is needed.
 */
package app.school;

import android.content.DialogInterface;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String schoolCode;
    public final ArrayList items;
    public final ArrayList records;

    public DialogActionListener(MainActivity activity, String schoolCode, ArrayList items, ArrayList records, int action) {
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.items = items;
        this.records = records;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.absenceFlagged(schoolCode, items, records);
    }
}
