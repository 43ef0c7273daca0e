package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The about, more, options and forms menus, and the WhatsApp share of a result.
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    // Without a licence the PDF button opens the more menu of the licence steps and the about page.
    @Test
    public void aboutFromTheMoreMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeTest.tap(activity, "موافق، ابدأ");
        HomeTest.tap(activity, "التقارير PDF");
        HomeTest.tap(activity, "عن التطبيق");
        assertTrue(HomeTest.shows(activity, "تنبيه مهم"));
        HomeTest.tap(activity, "رجوع للرئيسية");
        assertTrue(HomeTest.shows(activity, "تحقق وابدأ"));
    }

    // A licensed school's more menu leads to its options (with the build's display options, none
    // here) and its forms.
    @Test
    public void schoolOptionsAndFormsMenus() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        activity.showMoreMenu(activity.selectedSchool);
        HomeTest.tap(activity, "خيارات المدرسة");
        assertTrue(HomeTest.shows(activity, "تسجيل دخول الوزارة"));
        HomeTest.tap(activity, "خيارات العرض");
        assertTrue(HomeTest.shows(activity, "مفيش خيارات عرض إضافية في النسخة دي."));
        HomeTest.tap(activity, "رجوع");
        HomeTest.tap(activity, "النماذج");
        for (String label : new String[]{"استمارة الإحصاء الرسمية", "ميزانية أعداد التلاميذ", "قوائم القبول والتقديم"}) assertTrue(label, HomeTest.shows(activity, label));
        activity.showOptions(activity.selectedSchool, "النماذج");
        HomeTest.tap(activity, "النماذج");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HomeTest.shows(activity, "استمارة الإحصاء الرسمية"));
    }

    // The search result's WhatsApp share (SchoolActionTask3 27) asks first, then hands the text to
    // WhatsApp through a chooser.
    @Test
    public void whatsappShareAsksThenOpensWhatsapp() throws Exception {
        MainActivity activity = SchoolChoiceTest.licensedHome();
        activity.showSearchResult("10101", "التلميذ: أحمد علي — كود 1234", "من النسخة المحلية");
        shadowOf(Looper.getMainLooper()).idle();
        HomeTest.tap(activity, "مشاركة على واتساب");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("التلميذ: أحمد علي — كود 1234", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
