package com.amintech.demo;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homePageShowsTheFourServiceButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        for (String label : new String[]{"تحقق وابدأ", "شؤون الطلبة", "الغياب الأسبوعي", "التقارير PDF"}) {
            assertNotNull(label, AppLauncher.find(root, label));
        }
    }
}
