/*
 * Copies three input fields of the sheet into its settings, then refreshes the sheet,
 * shows a confirmation and reopens the settings screen.
 */
package app.school;

import android.widget.EditText;

import com.amintech.demo.SheetActivity;

public final class SettingsSaveTask implements Runnable {
    public final SheetActivity activity;
    public final EditText nameField;
    public final EditText phoneField;
    public final EditText limitField;

    public SettingsSaveTask(SheetActivity sheetActivity, EditText editText, EditText editText2, EditText editText3) {
        this.activity = sheetActivity;
        this.nameField = editText;
        this.phoneField = editText2;
        this.limitField = editText3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The first two fields are parsed as ISO dates and reformatted; only a result of exactly
        // 10 characters from text that reads as a date is stored, and anything else leaves the
        // earlier value in place.
        String formatIsoDate = ArabicDateUtils.formatIsoDate(ArabicDateUtils.parseIsoDate(this.nameField.getText().toString()));
        String formatIsoDate2 = ArabicDateUtils.formatIsoDate(ArabicDateUtils.parseIsoDate(this.phoneField.getText().toString()));
        SheetActivity sheetActivity = this.activity;
        if (formatIsoDate.length() == 10 && ArabicDateUtils.readsAsDate(this.nameField.getText().toString())) {
            sheetActivity.settings.semesterStart = formatIsoDate;
        }
        if (formatIsoDate2.length() == 10 && ArabicDateUtils.readsAsDate(this.phoneField.getText().toString())) {
            sheetActivity.settings.endDate = formatIsoDate2;
        }
        try {
            // The third field is converted to ASCII digits and clamped to 1..40, so 0 becomes 1
            // and 75 becomes 40; text that is not numeric is ignored and the old value stays.
            sheetActivity.settings.periodsPerDay = Math.max(1, Math.min(40, Integer.parseInt(ArabicDateUtils.toAsciiDigits(this.limitField.getText().toString()).trim())));
        } catch (Exception unused) {
        }
        sheetActivity.refreshSheet();
        sheetActivity.showToast("الإعدادات اتحفظت");
        sheetActivity.showPage("settings");
    }
}
