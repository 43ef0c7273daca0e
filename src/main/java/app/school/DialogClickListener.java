/*
 * Dialog button listener that holds a MainActivity and a string, and on click runs the action
 * chosen by kind with that string as its argument. The which argument is ignored, so the same
 * action runs whichever button the listener is attached to.
 */
package app.school;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.amintech.demo.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final MainActivity activity;
   public final String text;

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Kinds 4 and 7 both call startSync. Kind 6 and every unlisted kind both clear the pending
      // mark and show a long toast.
      switch (this.kind) {
         case 0:
            activity.syncSchool(text);
            break;
         case 1:
            activity.startLogin(text, false);
            break;
         case 2:
            // Kinds 2 and 5 set the shared SchoolApiClient.offlineMode flag to false before their
            // follow-up call.
            SchoolApiClient.offlineMode = false;
            activity.syncSchool(text);
            break;
         case 3:
            activity.handleAction(text);
            break;
         case 4:
            activity.startSync(text);
            break;
         case 5:
            SchoolApiClient.offlineMode = false;
            activity.showTransferRequest(text);
            break;
         case 6:
            activity.clearPending(text);
            Toast.makeText(activity, "اتمسحت العلامة", Toast.LENGTH_LONG).show();
            break;
         case 7:
            activity.startSync(text);
            break;
         case 8:
            // A plain-text send intent carries the stored string, is pinned to one app package,
            // and is shown through a chooser; launchIntent gets -1 as its second argument.
            Intent intent = (new Intent(Intent.ACTION_SEND)).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setPackage("com.whatsapp");
            try {
               activity.launchIntent(Intent.createChooser(intent, "مشاركة نتيجة البحث على واتساب"), -1);
            } catch (ActivityNotFoundException activityNotFoundException) {
               String message = "واتساب مش متاح على الجهاز. تقدر تنسخ النتيجة وتشاركها بنفسك";
               UiHelper.showMessage(activity, message);
            }
            break;
         default:
            activity.clearPending(text);
            Toast.makeText(activity, "اتمسحت العلامة", Toast.LENGTH_LONG).show();
      }

   }

   /**
    * kind selects the branch in onClick; text is the string that every branch passes on.
    */
   public DialogClickListener(MainActivity activity, String text, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.text = text;
   }
}
