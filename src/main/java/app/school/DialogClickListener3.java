/*
 * Handles clicks for two dialogs on MainActivity, chosen by mode. Mode 0 checks a password against
 * its confirmation, validates it and passes the characters to a consumer. Any other mode selects
 * or clears all students in a filtered list and redraws the list. The meaning of arg1 to arg3
 * depends on mode, and each branch casts them to the types it expects, so the caller must pass
 * matching objects in that order.
 */
package app.school;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Consumer;

public final class DialogClickListener3 implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final TextView view;
    /**
     * In mode 0 these hold a confirmation EditText or null, the AlertDialog and a
     * Consumer<char[]>; in other modes, the filtered id list, the class name and a ListPair.
     */
    public final Object arg1, arg2, arg3;

    @Override
    public final void onClick(View _v) {
        switch (mode) {
            case 0:
                // Password entry: check confirmation, validate, then hand the chars over.
                EditText p1 = (EditText) view;
                EditText p2 = (EditText) arg1;
                AlertDialog d = (AlertDialog) arg2;
                Consumer<char[]> listener = (Consumer<char[]>) arg3;
                String pass = p1.getText().toString();
                // With no confirmation field, the password is compared with itself, so the match
                // check always passes.
                String check = p2 != null ? p2.getText().toString() : pass;
                if (!pass.equals(check)) {
                    UiHelper.showMessage(activity, "كلمتا المرور غير متطابقتين");
                } else {
                    // The fields are cleared and the dialog dismissed only after validation
                    // succeeds, so on failure the dialog stays open with its text.
                    char[] password = pass.toCharArray();
                    try {
                        LicenseUtils.validatePassword(password);
                        p1.setText("");
                        if (p2 != null) {
                            p2.setText("");
                        }
                        d.dismiss();
                        listener.accept(password);
                    } catch (Exception error) {
                        activity.showErrorDialog(error);
                    } finally {
                        // The array is zeroed after the consumer returns, so a consumer that needs
                        // the characters later must copy them first.
                        Arrays.fill(password, '\0');
                    }
                }
                break;
            default:
                // Select-all toggle for the student list.
                CheckBox selectAll = (CheckBox)view;
                ArrayList<String> filtered = (ArrayList<String>) arg1;
                String className = (String) arg2;
                ListPair pair = (ListPair) arg3;
                HashSet<String> selected = activity.checkedIds;
                // Checking adds every filtered id to the activity's shared set, while unchecking
                // removes only those ids, so choices outside the current filter stay.
                if (selectAll.isChecked()) selected.addAll(filtered);
                else selected.removeAll(filtered);
                activity.renderStudentList(className, pair);
                break;
        }
    }

    public DialogClickListener3(MainActivity _a, TextView _v, Object arg1, Object arg2, Object arg3, int mode) {
        this.mode = mode;
        this.activity = _a;
        this.view = _v;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }
}
