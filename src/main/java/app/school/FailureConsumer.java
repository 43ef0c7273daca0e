/*
 * Reports a failure through the activity's error dialog whatever it is given; the constructor's
 * byte array is not kept, and accept expects a char[], since the cast sits outside the try.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.function.Consumer;

public final class FailureConsumer implements Consumer {
    public final MainActivity activity;

    @Override
    public final void accept(Object data) {
        char[] result = (char[]) data;
        try {
            // always ends in a NullPointerException that is reported below
            throw null;
        } catch (Exception e) {
            this.activity.showErrorDialog(e);
            return;
        }
    }

    public FailureConsumer(MainActivity activity, byte[] data) {
        this.activity = activity;
    }
}
