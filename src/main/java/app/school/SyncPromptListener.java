/*
 * Saves counts[0] under a preference key, then starts a sync task, but first checks the student
 * list cached for the session. If that list is non-empty and no student has a birth date, or no
 * student has an admission date, it shows a three-button dialog instead of syncing at once. Both
 * the direct path and the dialog's "save" button run the same ActivityTask.
 */
package app.school;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.amintech.demo.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores the chosen value, then syncs right away when the cached students carry birth and
 *  admission dates; otherwise asks whether to sync first or to save the copy as it is. */
public final class SyncPromptListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String prefKey;
    public final int[] counts;
    public final String sessionId;
    public final String pendingKey;
    public final String extra;

    public SyncPromptListener(MainActivity main, String listKey, int[] pri,
                                String sid, String toKey, String sm) {
        activity = main;
        prefKey = listKey;
        counts = pri;
        sessionId = sid;
        pendingKey = toKey;
        extra = sm;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        MainActivity main = activity;
        // commit() writes synchronously, so the value is stored before the sync or dialog runs,
        // and it stays stored even if the user then cancels.
        main.getStatePrefs().edit().putInt(prefKey, counts[0]).commit();
        final ActivityTask doSync = new ActivityTask(main, sessionId, (java.io.Serializable) pendingKey, counts, extra, 2);
        // bit 1: no birth dates at all, bit 2: no admission dates at all
        int missing = 0;
        try {
            JSONObject cached = main.loadJsonCached(sessionId);
            JSONArray map = cached != null ? cached.optJSONArray("students") : null;
            // A missing or empty students array leaves missing at 0, so the sync runs straight
            // away.
            if (map != null && map.length() != 0) {
                int birthCount = 0, admissionCount = 0;
                for (int i = 0; i < map.length(); i++) {
                    JSONObject s = StudentJson.details(map.getJSONObject(i));
                    if (!StudentJson.birthDate(s).isEmpty()) { birthCount++; }
                    if (!StudentJson.entryDate(s).isEmpty()) { admissionCount++; }
                }
                // A bit is set only when not one student has the date. For example, with 30
                // students and 1 birth date, bit 1 stays clear.
                if (birthCount == 0) { missing |= 1; }
                if (admissionCount == 0) { missing |= 2; }
            }
        } catch (Throwable ignored) {
        }
        // A failure while reading the cache stops the checks early; if no bit was set yet, the
        // sync runs directly.
        if (missing == 0) { doSync.run(); return; }
        // Value 3 means both dates are absent, 1 means only birth dates are absent, and 2 falls
        // through to the admission text.
        String what = missing == 3 ? "تواريخ ميلاد ولا دخول" : missing == 1 ? "تواريخ ميلاد" : "تواريخ دخول";
        // Cancel does nothing, the negative button runs doSync through ChoiceClickListener, and
        // the positive button hands the session to DialogClickListener with code 7.
        new AlertDialog.Builder(main).setTitle("البيانات المحفوظة مفيهاش تواريخ")
            .setMessage("النسخة المحفوظة على الجهاز مفيهاش " + what + " للطلبة، وغالبًا دي مزامنة قديمة في وضع التجريبي. تحب نعمل مزامنة الأول؟")
            .setNeutralButton("إلغاء", null)
            .setNegativeButton("حفظ زي ما هو", new ChoiceClickListener(doSync, 1))
            .setPositiveButton("مزامنة", new DialogClickListener(main, sessionId, 7)).show();
    }
}
