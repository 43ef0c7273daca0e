/*
 * Routes spinner selections to one of two activities by selectorId. Id 0 records the position on
 * MainActivity. Any other id saves the current entry on SchoolCoordinatesActivity and then shows
 * the newly selected one. Clearing a selection does nothing.
 */
package app.school;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.amintech.demo.MainActivity;
import com.amintech.demo.SchoolCoordinatesActivity;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int selectorId;
    public final Activity owner;

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (selectorId) {
            case 0:
                ((MainActivity) owner).selectedSpinnerPosition = position;
                return;
            default:
                // The current entry is saved before selectedIndex changes, so edits go to the
                // entry that was on screen; swapping the steps would store them under the new
                // position.
                SchoolCoordinatesActivity activity = (SchoolCoordinatesActivity) owner;
                activity.saveCurrentEntry();
                activity.selectedIndex = position;
                activity.showSelectedEntry();
                return;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView parent) {
        switch (selectorId) {
            default:
                return;
        }
    }

    private final void clearSelection(AdapterView parent) {
    }

    private final void resetSelection(AdapterView parent) {
    }

    /**
     * The owner must be the activity that matches selectorId, or the cast fails on the first
     * selection.
     */
    public SpinnerSelectionListener(Activity owner, int selectorId) {
        this.selectorId = selectorId;
        this.owner = owner;
    }
}
