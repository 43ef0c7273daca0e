/*
 * Shows a titled list dialog on the SheetActivity each time the view is clicked. The chosen row is
 * handled by a RunChoiceListener of kind 1, which receives this listener, so items and actions
 * are reachable through its public fields.
 */
package app.school;

import android.app.AlertDialog;
import android.view.View;

import com.amintech.demo.SheetActivity;

public final class SheetOptionsClickListener implements View.OnClickListener {

    public final SheetActivity sheet;

    public final String title;

    public final String[] items;

    /**
     * This class never runs these actions itself.
     */
    public final Runnable[] actions;

    public SheetOptionsClickListener(SheetActivity sheet, String title, String[] items, Runnable[] actions) {
        this.sheet = sheet;
        this.title = title;
        this.items = items;
        this.actions = actions;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(sheet).setTitle(title).setItems(items, new RunChoiceListener(this, 1)).show();
    }

}
