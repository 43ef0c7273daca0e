/*
 * Editor-action listener that clicks the given button for any action from its text field.
 */
package app.school;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

public final class EnterKeyClickListener implements TextView.OnEditorActionListener {
   public final Button button;

   @Override
   public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
      this.button.performClick();
      return true;
   }

   public EnterKeyClickListener(Button button) {
      this.button = button;
   }
}
