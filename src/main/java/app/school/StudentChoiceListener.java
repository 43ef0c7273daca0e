/*
 * Handles a dialog click by writing into one profile's map inside activity.absenceData and then
 * saving the whole of absenceData to preferences under prefsName. Mode 0 joins the text of four
 * EditTexts with "|" and stores it under key plus ".parts". Mode 1 stores the first column of the
 * chosen row of a String table under key. Both return without saving when the profile has no map
 * yet, so this listener never creates one.
 */
package app.school;

import android.content.DialogInterface;
import android.widget.EditText;

import com.amintech.demo.MainActivity;

import java.util.Map;

public final class StudentChoiceListener implements DialogInterface.OnClickListener {
    /**
     * Set by the constructor: 0 for the EditText array, 1 for the String table, and values is cast
     * back to match in onClick.
     */
    public final int mode;
    public final MainActivity activity;
    public final Object[] values;
    public final StudentRecord profile;
    public final String key;
    public final String prefsName;

    public StudentChoiceListener(MainActivity activity, EditText[] values, StudentRecord profile, String key, String prefsName) {
        this.mode = 0;
        this.activity = activity;
        this.values = values;
        this.profile = profile;
        this.key = key;
        this.prefsName = prefsName;
    }

    public StudentChoiceListener(MainActivity activity, StudentRecord profile, String key, String[][] values, String prefsName) {
        this.mode = 1;
        this.activity = activity;
        this.profile = profile;
        this.key = key;
        this.values = values;
        this.prefsName = prefsName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                EditText[] texts = (EditText[]) values;
                String[] parts = new String[4];
                // Exactly four fields are read, so the array must have at least four entries.
                for (int i1 = 0; i1 < 4; i1++) {
                    activity.getClass();
                    parts[i1] = UiHelper.textOf(texts[i1]);
                }
                Map map = activity.absenceData.get(profile.code);
                if (map == null) return;
                StringBuilder builder = new StringBuilder();
                builder.append((CharSequence) parts[0]);
                // Example: field texts "a", "b", "c" and "d" are stored as "a|b|c|d".
                for (int i1 = 1; i1 < 4; i1++) {
                    builder.append((CharSequence) "|");
                    builder.append((CharSequence) parts[i1]);
                }
                String partsKey = key + ".parts";
                map.put(partsKey, builder.toString());
                // The entire absenceData map is written out, not just this profile's entry.
                activity.saveMapToPrefs(prefsName, activity.absenceData);
                return;
            }
            default: {
                String[][] options = (String[][]) values;
                Map map = activity.absenceData.get(profile.code);
                if (map == null) return;
                // which is used as the row in options; for example, which 2 stores options[2][0].
                map.put(key, options[which][0]);
                activity.saveMapToPrefs(prefsName, activity.absenceData);
                return;
            }
        }
    }
}
