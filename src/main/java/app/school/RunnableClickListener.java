/*
 * Turns a Runnable into a click listener that runs it once on every click. The mode is stored, but
 * each branch runs the same action.
 */
package app.school;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    @Override
    public final void onClick(View _v) {
        switch (mode) {
            case 0:
                action.run();
                break;
            case 1:
                action.run();
                break;
            default:
                action.run();
                break;
        }
    }

    public RunnableClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }
}
