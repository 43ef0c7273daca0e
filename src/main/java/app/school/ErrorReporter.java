/*
 * Shows a failure of a licence request in the error dialog of its target activity.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class ErrorReporter {
    public final MainActivity target;

    public ErrorReporter(MainActivity target) {
        this.target = target;
    }

    public final void report(Exception error) {
        target.showErrorDialog(error);
    }
}
