/*
 * The app's main screen. It installs the crash logger, builds a root column with the screen title
 * and a scrolling content column, and shows the home page with the four service buttons.
 */
package com.amintech.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.school.CrashLogger;
import app.school.UiFactory;

public class MainActivity extends Activity {
    public static final String[] demographicKeys = {};
    public final int accentColor = -15243857;
    public LinearLayout rootLayout;
    public LinearLayout contentLayout;
    public TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this, Thread.getDefaultUncaughtExceptionHandler()));
        rootLayout = UiFactory.makeLinearLayout(this, 1);
        rootLayout.setBackgroundColor(-657670);
        titleView = UiFactory.makeTextView(this, getString(R.string.app_name), 20.0f, accentColor, true);
        titleView.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(10));
        rootLayout.addView(titleView);
        ScrollView scroll = new ScrollView(this);
        contentLayout = UiFactory.makeLinearLayout(this, 1);
        contentLayout.setPadding(dpToPx(14), dpToPx(6), dpToPx(14), dpToPx(14));
        scroll.addView(contentLayout);
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        setContentView(rootLayout);
        showMainPage();
    }

    public int dpToPx(int dp) {
        return UiFactory.dpToPx(this, dp);
    }

    // Clears the content column and titles the new page.
    public void showPage(String title) {
        contentLayout.removeAllViews();
        titleView.setText(title);
    }

    public void showMainPage() {
        showPage(getString(R.string.app_name));
        String[] labels = {"تحقق وابدأ", "شؤون الطلبة", "الغياب الأسبوعي", "التقارير PDF"};
        for (int mode = 0; mode < labels.length; mode++) {
            TextView button = UiFactory.makeButton(this, labels[mode], mode == 0, () -> { });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dpToPx(10);
            contentLayout.addView(button, params);
        }
    }
}
