/*
 * Dialog click listener: with kind 0 it records the clicked index into slot 0 of an int[] target;
 * with any other kind it runs the target as an ActivityTask.
 */
package app.school;

import android.content.DialogInterface;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final Object target;

    @Override
    public void onClick(DialogInterface d, int w) {
      switch (kind) {
      case 0:
      {
        int[] choice = (int[]) target;
        // The caller reads choice[0] later to learn which item was clicked.
        choice[0] = w;
        return;
      }
      default:
      {
        ActivityTask r = (ActivityTask) target;
        r.run();
        return;
      }
      }
    }

  public ChoiceClickListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

}
