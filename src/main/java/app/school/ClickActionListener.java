/*
 * A single click listener whose action number picks both the handler and how target and payload
 * are cast. Actions 0 and 3 run a Runnable or RecordClickHandler and report any exception through
 * the activity's error dialog. Action 1 shows a dialog with the pending request's school code, and
 * 2 pastes the clipboard into an EditText through runSafely. Any other action toggles a layout and
 * relabels the button. The caller must pair each action with matching target and payload types,
 * because a mismatch fails with ClassCastException only when the view is clicked.
 */
package app.school;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.amintech.demo.MainActivity;

public final class ClickActionListener implements View.OnClickListener {
   
    public final  Object payload;
   
    /**
     * Held as KeyEvent.Callback because both Activity and View implement it, so one field can
     * carry either a MainActivity or a LinearLayout.
     */
    public final KeyEvent.Callback target;
    public final  int action;
    public ClickActionListener(KeyEvent.Callback view,Object executableTask3,int action) {
        this.action=action;this.target=view;
        this.payload=executableTask3;
    }

    @Override public void onClick(View w) {
        int action = this.action;
        Object payload=this.payload;
        KeyEvent.Callback view=this.target;
        switch (action){
            case 0:{MainActivity mainActivity = (MainActivity) view;
            Runnable executableTask3=(Runnable) payload;
        try {
            executableTask3.run();
        } catch (Exception e) {
            mainActivity.showErrorDialog(e);
        }}break;
            case 1:{MainActivity mainActivity=(MainActivity) view;
        PendingRequest data=(PendingRequest) payload;
            // A positive button with a null listener only dismisses the dialog.
            new AlertDialog.Builder(mainActivity).setTitle("اسم التلميذ كاملًا").setMessage(data.session.name).setPositiveButton("تمام",null).show();
            }break;
            case 2:{MainActivity mainActivity=(MainActivity) view;
            EditText field=(EditText) payload;
            mainActivity.runSafely(new PasteClipboardTask(mainActivity, field));}break;
            case 3:
            {runReportingErrors(((MainActivity) view),(RecordClickHandler) payload);}break;
            default:{toggleGrid((LinearLayout) view,(Button) payload);}break;
        }
        
    }
    private void toggleGrid(LinearLayout grid,Button button){
        int visibility=0;
visibility=grid.getVisibility(); 
boolean x;
// Any state other than visible, including INVISIBLE, counts as hidden, so a click shows it. A
// visible grid is hidden.
if(visibility!=View.VISIBLE){x=true;}else{x=false;}

    
    grid.setVisibility(x ? View.VISIBLE : View.GONE);
    // The arrow in the label follows the new state: down when shown, right when hidden.
    button.setText(x ? "إحصاء استقراري ▾" : "إحصاء استقراري ▸");
    }
    private void runReportingErrors(MainActivity mainActivity,RecordClickHandler studentRowKeyClickHandler){
        try {studentRowKeyClickHandler.run();
        } catch (Exception e) {mainActivity.showErrorDialog(e);}
    }
}
