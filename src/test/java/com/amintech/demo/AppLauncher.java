/*
 * The app's start under Robolectric, its host here: creates MainActivity, taps the views whose
 * text equals each label of -Dtaps="label;label", and after each step prints the screen's visible
 * text, one view a line, and writes target/screen-N.png. The school server stand-in (stubs/) runs
 * and the maker's service stand-in run meanwhile, and MainActivity's "schoolApiUrl" and "makerApiUrl"
 * settings point at them. Run it with:
 * mvn -q test -Dtest=AppLauncher
 */
package com.amintech.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        SchoolServer server = startSchoolServer();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, 0);
        String taps = System.getProperty("taps", "");
        int step = 1;
        for (String label : taps.split(";")) {
            if (label.isEmpty()) continue;
            View target = find(screen(activity), label);
            System.out.println(">> tap: " + label + (target == null ? " (not on the screen)" : ""));
            if (target != null) target.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            show(activity, step++);
        }
        server.stop();
    }

    static stubs.MakerServer maker;

    // Starts the school server stand-in and points the app's "schoolApiUrl" setting at it, and its
    // "makerApiUrl" at the maker's service stand-in (one for the run); the device key store's
    // stand-in goes in too.
    static SchoolServer startSchoolServer() throws Exception {
        stubs.AndroidKeyStoreStandIn.install();
        SchoolServer server = SchoolServer.start();
        if (maker == null) maker = stubs.MakerServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("school-settings-v1", 0).edit().putString("schoolApiUrl", server.url())
                .putString("makerApiUrl", maker.url()).commit();
        return server;
    }

    // The top window: a showing dialog, else the activity's own.
    static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    static View find(View view, String label) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    static void show(Activity activity, int step) throws Exception {
        View root = screen(activity);
        List<String> lines = new ArrayList<>();
        texts(root, lines);
        System.out.println("== screen " + step);
        for (String line : lines) System.out.println(line);
        int width = root.getWidth() > 0 ? root.getWidth() : 800, height = root.getHeight() > 0 ? root.getHeight() : 1600;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + step + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
