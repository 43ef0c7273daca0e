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
    public final ArrayList items;

    /**
     * arrayList supplies the labels to the base adapter, and arrayList2 supplies the codes that
     * getView reads.
     */
    public SchoolSpinnerAdapter(MainActivity mainActivity, Context context, ArrayList arrayList, ArrayList arrayList2) {
        super(context, android.R.layout.simple_spinner_item, arrayList);
        this.activity = mainActivity;
        this.items = arrayList2;
    }

    @Override // android.widget.ArrayAdapter, android.widget.SpinnerAdapter
    public final View getDropDownView(int i, View view, ViewGroup viewGroup) {
        MainActivity mainActivity = this.activity;
        TextView textView = new TextView(mainActivity);
        textView.setText((CharSequence) getItem(i));
        textView.setTextColor(mainActivity.textColor);
        textView.setTextSize(14.0f);
        textView.setPadding(mainActivity.dpToPx(16), mainActivity.dpToPx(10), mainActivity.dpToPx(16), mainActivity.dpToPx(10));
        textView.setMinHeight(mainActivity.dpToPx(64));
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        return textView;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        MainActivity mainActivity = this.activity;
        LinearLayout linearLayout = new LinearLayout(mainActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setPadding(mainActivity.dpToPx(12), 0, mainActivity.dpToPx(12), 0);
        String str = (String) this.items.get(i);
        TextView textView = new TextView(mainActivity);
        textView.setText(mainActivity.getSchoolDisplayName(str) + " • " + str);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(13.0f);
        int i2 = mainActivity.textColor;
        textView.setTextColor(i2);
        textView.setTypeface(mainActivity.loadTypeface(true));
        TextView textView2 = new TextView(mainActivity);
        String lastSyncLabel = mainActivity.getLastSyncLabel(str);
        textView2.setText(lastSyncLabel);
        // GONE, so an empty label takes no space.
        textView2.setVisibility(lastSyncLabel.isEmpty() ? View.GONE : View.VISIBLE);
        textView2.setGravity(Gravity.CENTER);
        textView2.setTextSize(12.0f);
        textView2.setTextColor(i2);
        textView2.setSingleLine(true);
        textView2.setTypeface(mainActivity.loadTypeface(false));
        linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (!mainActivity.isDeveloperBuild()) {
            linearLayout.addView(textView2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Accessibility reads the base adapter label, not the name-and-code text that is drawn.
        linearLayout.setContentDescription((CharSequence) getItem(i));
        return linearLayout;
    }
}
