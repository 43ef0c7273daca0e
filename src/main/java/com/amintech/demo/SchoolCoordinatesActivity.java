/*
 * Keeps the location of each licensed school on the device, opened from the main
 * activity (SchoolTaskCallback 2) with the schools as a JSON array of code and name ("schools")
 * and the school to start on ("selected"). A spinner picks the school (SpinnerSelectionListener
 * 1), the entry line shows the point saved for it in "school-coordinates-local", and the button
 * takes the current location for DialogClickListener2 to save.
 */
package com.amintech.demo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.school.DialogClickListener2;
import app.school.SpinnerSelectionListener;
import app.school.UiFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class SchoolCoordinatesActivity extends Activity {
    public JSONArray schools;
    public int selectedIndex;
    public TextView entryView;
    public TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            schools = new JSONArray(getIntent().getStringExtra("schools"));
        } catch (Exception e) {
            schools = new JSONArray();
        }
        String selected = getIntent().getStringExtra("selected");
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < schools.length(); i++) {
            JSONObject school = schools.optJSONObject(i);
            names.add(school.optString("name"));
            if (school.optString("code").equals(selected)) selectedIndex = i;
        }
        LinearLayout root = UiFactory.makeLinearLayout(this, 1);
        int pad = UiFactory.dpToPx(this, 14);
        root.setPadding(pad, pad, pad, pad);
        root.addView(UiFactory.makeTextView(this, "إحداثيات المدارس", 20.0f, -15243857, true));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(selectedIndex);
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 1));
        root.addView(spinner);
        entryView = UiFactory.makeTextView(this, "", 14.0f, -15260362, false);
        root.addView(entryView);
        root.addView(UiFactory.makeButton(this, "خد الموقع الحالي واحفظه", true, this::takeLocation));
        statusView = UiFactory.makeTextView(this, "النقطة بتتحفظ على الجهاز بس.", 12.0f, -10982029, false);
        root.addView(statusView);
        setContentView(root);
        showSelectedEntry();
    }

    // The device's last known point (GPS, else network) for the school on screen, shown for the
    // user to confirm; saving it is DialogClickListener2's default branch.
    public void takeLocation() {
        JSONObject school = schools.optJSONObject(selectedIndex);
        if (school == null) {
            statusView.setText("مفيش مدرسة مختارة.");
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            statusView.setText("محتاج إذن الموقع. اسمح بيه ودوس تاني.");
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) location = last;
        }
        if (location == null) {
            statusView.setText("الموقع الحالي مش متاح لسه. شغّل الـ GPS وجرّب تاني.");
            return;
        }
        new AlertDialog.Builder(this).setTitle(school.optString("name"))
                .setMessage("خط العرض " + location.getLatitude() + "\nخط الطول " + location.getLongitude() + "\nالدقة " + Math.round(location.getAccuracy()) + " متر")
                .setPositiveButton("احفظ", new DialogClickListener2(this, school, location, 3))
                .setNegativeButton("إلغاء", null).show();
    }

    // Keeps what was entered for the school on screen before the spinner moves to another one.
    // A point is written as soon as it is confirmed, so what stays on screen is the status line:
    // it goes back to its note, and a save message never shows under another school.
    public void saveCurrentEntry() {
        statusView.setText("النقطة بتتحفظ على الجهاز بس.");
    }

    public void showSelectedEntry() {
        JSONObject school = schools.optJSONObject(selectedIndex);
        String row = school == null ? null : getSharedPreferences("school-coordinates-local", Context.MODE_PRIVATE).getString(school.optString("code"), null);
        try {
            JSONObject saved = new JSONObject(row);
            entryView.setText("خط العرض " + saved.getDouble("latitude") + "\nخط الطول " + saved.getDouble("longitude") + "\nالدقة " + Math.round(saved.getDouble("accuracy")) + " متر");
        } catch (Exception e) {
            // No row, or one that cannot be read, counts as no saved point.
            entryView.setText("مفيش نقطة محفوظة للمدرسة دي لسه.");
        }
    }

    public void refresh() {
        showSelectedEntry();
    }
}
