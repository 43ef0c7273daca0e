/*
 * The login button of the school panel (SchoolPanelTask 0, code 4): signs in to the ministry site
 * for the school selected in the panel's spinner at the time of the tap.
 */
package app.school;

import android.view.View;

import com.amintech.demo.MainActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity, int action) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.startLogin(activity.selectedSchool, false);
    }
}
