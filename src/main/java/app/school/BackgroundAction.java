/*
 * Posted by background work to the UI thread with runOnUiThread. Code 9 shows a failure in the
 * error dialog; code 13 runs the given step (a progress toast, a result or a view update) unless
 * the activity is finishing.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class BackgroundAction implements Runnable {
    public final int action;
    public final MainActivity activity;
    /**
     * The Exception for code 9, the Runnable to run for code 13.
     */
    public final Object payload;

    public BackgroundAction(MainActivity activity, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        if (activity.isFinishing()) return;
        switch (action) {
            case 9:
                activity.showErrorDialog((Exception) payload);
                break;
            default:
                ((Runnable) payload).run();
                break;
        }
    }
}
