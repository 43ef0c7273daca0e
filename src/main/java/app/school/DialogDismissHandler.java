/*
 * Counts a dialog as closed again when it is dismissed (openDialogs was raised when it opened).
 */
package app.school;

import android.content.DialogInterface;

import com.amintech.demo.MainActivity;

public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public DialogDismissHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.openDialogs--;
    }
}
