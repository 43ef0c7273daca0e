/*
 * Save action for the sheet settings: normalizes both date fields through ArabicDateUtils, keeps
 * only the results that come out complete, persists the settings, confirms with a message and
 * returns to the settings section.
 */
package app.school;

public final class SettingsSaver implements java.lang.Runnable {
  public final android.widget.EditText startInput;
  public final android.widget.EditText endInput;
  public final com.amintech.demo.SheetActivity activity;

  public SettingsSaver(com.amintech.demo.SheetActivity activity, android.widget.EditText startInput,
      android.widget.EditText endInput) {
    this.activity = activity;
    this.startInput = startInput;
    this.endInput = endInput;
  }

  @java.lang.Override public final void run() {
    // Parsing then formatting turns each input into the canonical form that the length check
    // tests.
    java.lang.String start = ArabicDateUtils.formatIsoDate(ArabicDateUtils.parseIsoDate(startInput.getText().toString()));
    java.lang.String end = ArabicDateUtils.formatIsoDate(ArabicDateUtils.parseIsoDate(endInput.getText().toString()));
    // Only complete dates (yyyy-MM-dd) replace the stored values; text that does not read as a
    // date (which parseIsoDate would turn into the default start) is refused.
    if (start.length() == 10 && ArabicDateUtils.readsAsDate(startInput.getText().toString())) activity.settings.semesterStart = start;
    if (end.length() == 10 && ArabicDateUtils.readsAsDate(endInput.getText().toString())) activity.settings.endDate = end;
    // Runs after the assignments so accepted dates are included; it also runs when neither date
    // was accepted, rewriting the unchanged values.
    activity.saveSettings();
    activity.showToast("الإعدادات اتحفظت");
    activity.showPage("settings");
  }
}
