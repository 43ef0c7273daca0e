/*
 * Runs the Runnable at the index of the chosen list item, taking the array either directly or from
 * a SheetOptionsClickListener's actions.
 */
package app.school;

import android.content.DialogInterface;

/**
 * Runs the action matching the chosen list item.
 */
public final class RunChoiceListener implements DialogInterface.OnClickListener {
    public final int which;
    public final Object choices;

    public RunChoiceListener(Object choices, int which) {
        this.which = which;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int buttonPressed) {
        switch (this.which) {
            case 0:
                // Button constants such as BUTTON_POSITIVE are negative, so only list item taps,
                // which give an index of 0 or more, run anything. An index past the array end is
                // ignored.
                if (buttonPressed >= 0) {
                    Runnable[] actions = (Runnable[])this.choices;
                    if (buttonPressed < actions.length) {
                        actions[buttonPressed].run();
                    }
                }
                break;
            default:
                if (buttonPressed >= 0) {
                    // Reads the actions from the listener at click time, so it sees whatever array
                    // that field holds then.
                    Runnable[] options = ((SheetOptionsClickListener)this.choices).actions;
                    if (buttonPressed < options.length) {
                        options[buttonPressed].run();
                    }
                }
                break;
        }
    }
}
