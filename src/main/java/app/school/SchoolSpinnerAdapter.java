/*
 * Spinner adapter that draws the entries of a school picker. The base ArrayAdapter holds the label
 * list used by getItem, while a parallel items list holds the school codes used to look up the
 * display name and the last-sync label. Both lists are read at the same position, so they must
 * keep the same length and order.
 */
package app.school;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;

public final class SchoolSpinnerAdapter extends ArrayAdapter {
    public final MainActivity activity;
    public final ArrayList schoolCodes;

    /**
     * labels supplies the labels to the base adapter, and schoolCodes supplies the codes that
     * getView reads.
     */
    public SchoolSpinnerAdapter(MainActivity activity, Context context, ArrayList labels, ArrayList schoolCodes) {
        super(context, android.R.layout.simple_spinner_item, labels);
        this.activity = activity;
        this.schoolCodes = schoolCodes;
    }

    @Override // android.widget.ArrayAdapter, android.widget.SpinnerAdapter
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = new TextView(activity);
        textView.setText((CharSequence) getItem(position));
        textView.setTextColor(activity.textColor);
        textView.setTextSize(14.0f);
        textView.setPadding(activity.dpToPx(16), activity.dpToPx(10), activity.dpToPx(16), activity.dpToPx(10));
        textView.setMinHeight(activity.dpToPx(64));
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        return textView;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public final View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dpToPx(12), 0, activity.dpToPx(12), 0);
        String school = (String) this.schoolCodes.get(position);
        TextView textView = new TextView(activity);
        textView.setText(activity.getSchoolDisplayName(school) + " • " + school);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(13.0f);
        textView.setTextColor(activity.textColor);
        textView.setTypeface(activity.loadTypeface(true));
        TextView syncLabel = new TextView(activity);
        String lastSyncLabel = activity.getLastSyncLabel(school);
        syncLabel.setText(lastSyncLabel);
        // An empty label is GONE, so it takes no space.
        syncLabel.setVisibility(lastSyncLabel.isEmpty() ? View.GONE : View.VISIBLE);
        syncLabel.setGravity(Gravity.CENTER);
        syncLabel.setTextSize(12.0f);
        syncLabel.setTextColor(activity.textColor);
        syncLabel.setSingleLine(true);
        syncLabel.setTypeface(activity.loadTypeface(false));
        row.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (!activity.isDeveloperBuild()) {
            row.addView(syncLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Accessibility reads the base adapter label, not the name-and-code text that is drawn.
        row.setContentDescription((CharSequence) getItem(position));
        return row;
    }
}
