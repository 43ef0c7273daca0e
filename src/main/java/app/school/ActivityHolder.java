/*
 * Holds the activity that owns a licence request, for the steps that need its keys or a dialog.
 */
package app.school;

import android.app.Activity;

public final class ActivityHolder {
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
