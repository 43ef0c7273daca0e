/*
 * Sets a header label to the school name, district and count out of total, but only while index
 * still equals the activity's batchSize, so an update queued for an older batch leaves the label
 * alone.
 */
package app.school;

import android.widget.TextView;

import com.amintech.demo.MainActivity;

public final class HeaderUpdateRunnable implements Runnable {

    public final MainActivity activity;

    public final TextView label;

    public final String schoolName;

    public final String district;

    public final int count;

    public final int total;

    public final int index;

    public HeaderUpdateRunnable (MainActivity activity, int index, TextView label, String schoolName, String district, int count, int total) {

        this.activity = activity;

        this.index = index;

        this.label = label;

        this.schoolName = schoolName;

        this.district = district;

        this.count = count;

        this.total = total;

    }

    @Override
    public final void run () {

        if (index == activity.batchSize) {

            // For example, count 12 and total 30 give a second line that starts "12 من 30".
            label.setText("المدرسة " + schoolName + " • " + district + "\n" + count + " من " + total + " طالب");

        }

    }
}
