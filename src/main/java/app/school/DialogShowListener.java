/*
 * Attaches the confirm handler to an AlertDialog only once the dialog is showing, since its
 * positive button can be fetched only after that.
 */
package app.school;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.amintech.demo.MainActivity;

import java.util.function.Consumer;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText firstInput;
    public final EditText secondInput;
    public final Consumer onConfirm;

    public DialogShowListener(final MainActivity activity, final AlertDialog dialog, final EditText firstInput, final EditText secondInput, final Consumer onConfirm) {
        this.activity = activity;
        this.dialog = dialog;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        // Setting the positive button's listener directly replaces the dialog's default handler,
        // which would dismiss it on every click.
        // DialogClickListener3 receives both inputs, the dialog and onConfirm instead.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener3(activity, this.firstInput, this.secondInput, this.dialog, this.onConfirm, 0));
    }
}
