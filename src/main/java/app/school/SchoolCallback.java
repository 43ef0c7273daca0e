/*
 * Runs after a pick in one of the transfer form's lists for a school (ActionTask2 10, 15, 20):
 * code 19 follows the directorate, 20 the administration and 21 the school.
 */
package app.school;

import com.amintech.demo.MainActivity;

public final class SchoolCallback implements Runnable {
    public final MainActivity activity;
    public final String schoolCode;
    public final int code;

    public SchoolCallback(MainActivity activity, String schoolCode, int code) {
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.code = code;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("G1");
    }
}
