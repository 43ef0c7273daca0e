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
            MainActivity mainActivity = this.activity;
            String savedState = this.text;
            mainActivity.syncSchool(savedState);
            break;
         case 1:
            MainActivity mainActivity1 = this.activity;
            String savedState1 = this.text;
            mainActivity1.startLogin(savedState1, false);
            break;
         case 2:
            MainActivity mainActivity2 = this.activity;
            String savedState2 = this.text;
            // Kinds 2 and 5 set the shared SchoolApiClient.offlineMode flag to false before their
            // follow-up call.
            SchoolApiClient.offlineMode = false;
            mainActivity2.syncSchool(savedState2);
            break;
         case 3:
            MainActivity mainActivity3 = this.activity;
            String savedState3 = this.text;
            mainActivity3.handleAction(savedState3);
            break;
         case 4:
            MainActivity mainActivity4 = this.activity;
            String savedState4 = this.text;
            mainActivity4.startSync(savedState4);
            break;
         case 5:
            MainActivity mainActivity5 = this.activity;
            String savedState5 = this.text;
            SchoolApiClient.offlineMode = false;
            mainActivity5.showTransferRequest(savedState5);
            break;
         case 6:
            MainActivity mainActivity6 = this.activity;
            String savedState6 = this.text;
            mainActivity6.clearPending(savedState6);
            Toast.makeText(mainActivity6, "اتمسحت العلامة", Toast.LENGTH_LONG).show();
            break;
         case 7:
            MainActivity mainActivity7 = this.activity;
            String savedState7 = this.text;
            mainActivity7.startSync(savedState7);
            break;
         case 8:
            MainActivity mainActivity8 = this.activity;
            String savedState8 = this.text;
            // A plain-text send intent carries the stored string, is pinned to one app package,
            // and is shown through a chooser; launchIntent gets -1 as its second argument.
            Intent intent = (new Intent("android.intent.action.SEND")).setType("text/plain").putExtra("android.intent.extra.TEXT", savedState8).setPackage("com.whatsapp");
            try {
               mainActivity8.launchIntent(Intent.createChooser(intent, "مشاركة نتيجة البحث على واتساب"), -1);
            } catch (ActivityNotFoundException activityNotFoundException) {
               String message = "واتساب مش متاح على الجهاز. تقدر تنسخ النتيجة وتشاركها بنفسك";
               UiHelper.showMessage(mainActivity8, message);
            }
            break;
         default:
            MainActivity mainActivity9 = this.activity;
            String savedState9 = this.text;
            mainActivity9.clearPending(savedState9);
            Toast.makeText(mainActivity9, "اتمسحت العلامة", Toast.LENGTH_LONG).show();
      }

   }

   /**
    * kind selects the branch in onClick; savedState is the string that every branch passes on.
    */
   public DialogClickListener(MainActivity mainActivity, String savedState, int kind) {
      this.kind = kind;
      this.activity = mainActivity;
      this.text = savedState;
   }
}
