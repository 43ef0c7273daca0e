/*
 * Applies a dialog choice to the absence entry for lesson, the current sheet and slot. Choice 0
 * removes the entry and choice n stores n-1 as text, so choice 3 stores "2". The whole absences
 * object is then written to absence.json and the sheet is refreshed; any exception silently skips
 * the remaining steps.
 */
package app.school;

import android.content.DialogInterface;

import com.amintech.demo.SheetActivity;

import org.json.JSONObject;

public final class AbsenceClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int pick) {
        int slot = this.slot; LessonEntry entry = lesson; SheetActivity page = activity;
        try {
            if (pick == 0) page.absences.remove(CryptoUtils.absenceKey(entry, page.currentSheet, slot));
            else page.absences.put(CryptoUtils.absenceKey(entry, page.currentSheet, slot), String.valueOf(pick - 1));
            JSONObject absences = page.absences;
            CryptoUtils.writeJson(CryptoUtils.dataFile(page, "absence.json"), absences); page.showPage("sheet");
        } catch (Exception ignored) {}
    }

    public final SheetActivity activity;
    public final LessonEntry lesson;
    public final int slot;

    public AbsenceClickListener(SheetActivity activity, LessonEntry lesson, int slot) {
        this.activity = activity;
        this.lesson = lesson;
        this.slot = slot;
    }
}
