/*
 * One of the four name-order tabs on an Excel register card (ActionRunnable's default branch):
 * the tab's index picks the order for that school and record, refreshTabs (BackgroundTask 2)
 * redraws the tabs, and the register is exported in that order.
 */
package app.school;

import android.view.View;

import com.amintech.demo.MainActivity;

public final class TabClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The state prefs key of the chosen order, "recordsOrder/" + school + "/" + record.
     */
    public final String orderKey;
    public final int index;
    public final BackgroundTask refreshTabs;
    public final String schoolCode;
    public final String recordKey;

    public TabClickListener(MainActivity activity, String orderKey, int index, BackgroundTask refreshTabs, String schoolCode, String recordKey) {
        this.activity = activity;
        this.orderKey = orderKey;
        this.index = index;
        this.refreshTabs = refreshTabs;
        this.schoolCode = schoolCode;
        this.recordKey = recordKey;
    }

    @Override
    public final void onClick(View view) {
        // The order is kept for the school and record, the tabs show it, then the user picks one
        // sheet for all or a sheet a class (SyncPromptListener keeps that and exports).
        String order = MainActivity.demographicKeys[index];
        activity.getStatePrefs().edit().putString(orderKey, order).commit();
        refreshTabs.run();
        String splitKey = "recordsSplit/" + schoolCode + "/" + recordKey;
        new android.app.AlertDialog.Builder(activity).setTitle("تصدير " + MainActivity.genderAndLocArabicLabels[index])
                .setPositiveButton("ورقة لكل فصل", new SyncPromptListener(activity, splitKey, new int[]{1}, schoolCode, recordKey, order))
                .setNegativeButton("كل الطلبة في ورقة واحدة", new SyncPromptListener(activity, splitKey, new int[]{0}, schoolCode, recordKey, order))
                .setNeutralButton("إلغاء", null).show();
    }
}
