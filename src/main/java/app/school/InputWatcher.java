/*
 * Mirrors an EditText into the activity's absenceDays map, storing the whole current text under
 * the student code of the bound PendingRequest.
 */
package app.school;

public final class InputWatcher implements android.text.TextWatcher {
  public final PendingRequest column;
  public final com.amintech.demo.MainActivity activity;

  public InputWatcher(com.amintech.demo.MainActivity activity, PendingRequest column) {
    this.activity = activity;
    this.column = column;
  }

  @java.lang.Override public final void onTextChanged(java.lang.CharSequence s, int start,
      int before, int count) {
    // Runs on every edit and overwrites the previous value, so the map holds the latest text, an
    // empty string after clearing; rows sharing a session share one entry.
    activity.absenceDays.put(column.session.code, s.toString());
  }

  @java.lang.Override public final void beforeTextChanged(java.lang.CharSequence s, int start,
      int count, int after) {
  }

  @java.lang.Override public final void afterTextChanged(android.text.Editable s) {
  }
}
