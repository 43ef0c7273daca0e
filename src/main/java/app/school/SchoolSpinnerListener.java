/*
 * Reacts to the school spinner. It ignores the first selection event after construction and does
 * nothing when the current school is picked again. Otherwise it requires checkSchoolAccess to
 * pass, then records the name in activity.selectedSchool and in the state prefs under
 * "activeSchool" before calling selectSchool.
 */
package app.school;

import android.view.View;
import android.widget.AdapterView;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;

public final class SchoolSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final MainActivity activity;

    public final ArrayList schoolNames;

    /**
     * Starts true, so exactly one call is swallowed. Every later selection is processed, even one
     * at the same position.
     */
    public boolean skipInitialSelection;

    public SchoolSpinnerListener(MainActivity activity, ArrayList schoolNames) {
        this.activity = activity;
        this.schoolNames = schoolNames;
        this.skipInitialSelection = true;
    }

    @Override
    public void onItemSelected(AdapterView adapter, View view, int position, long id) {
        if (skipInitialSelection) {
            skipInitialSelection = false;
            return;
        }
        String name = (String) schoolNames.get(position);
        MainActivity owner = activity;
        if (!name.equals(owner.selectedSchool)) {
            if (!owner.checkSchoolAccess(name)) { return; }
            // The name is tested again after checkSchoolAccess. If that call has already made this
            // name the selected school, the prefs write and selectSchool are skipped.
            if (!name.equals(owner.selectedSchool)) {
                owner.selectedSchool = name;
                owner.getStatePrefs().edit().putString("activeSchool", name).apply();
                owner.selectSchool(name);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView adapter) {
    }

}
