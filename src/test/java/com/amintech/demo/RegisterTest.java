package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Students' page -> reports -> the Excel records card -> the record's card, its order tab,
    // then one sheet for all (BUTTON_NEGATIVE) or a sheet a class (BUTTON_POSITIVE).
    static void exportRegister(MainActivity activity, String recordTitle, String order, int button) {
        HomeTest.tap(activity, "شؤون الطلبة");
        HomeTest.tap(activity, "تقارير وإحصاءات");
        ((View) AppLauncher.find(activity.contentLayout, "سجلات Excel").getParent()).performClick();
        View card = (View) AppLauncher.find(activity.contentLayout, recordTitle).getParent();
        AppLauncher.find(card, order).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> sheetNames(byte[] xlsx) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.getName().equals("xl/workbook.xml")) continue;
                Matcher m = Pattern.compile("<sheet name=\"([^\"]*)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) names.add(m.group(1));
            }
        }
        return names;
    }

    // Register 41 (first grade only), ordered by age (oldest first), all in one sheet with
    // the grade column and the birth date and age split in day, month and year.
    @Test
    public void register41ByAgeCombined() throws Exception {
        MainActivity activity = ClassListTest.synced(server);
        exportRegister(activity, "سجل 41، الصف الأول في المرحلة", "حسب السن", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("age", activity.getStatePrefs().getString("recordsOrder/10101/41", ""));
        assertEquals("SchoolRecords-41-10101-combined.xlsx", activity.exportFileName);
        List<List<String>> rows = ClassListTest.sheet(activity.exportBytes, 1);
        assertEquals("الصف", rows.get(4).get(12));
        assertEquals(Arrays.asList("", "", "", "", "يوم", "شهر", "سنة", "يوم", "شهر", "سنة"), rows.get(5).subList(0, 10));
        List<String> names = new ArrayList<>();
        for (List<String> row : rows.subList(6, rows.size())) names.add(row.get(1));
        assertEquals(Arrays.asList("يوسف خالد عادل عبد الله", "أحمد محمود خالد عزيز", "نور جرجس أشرف السيد", "مصطفى عادل عادل رزق", "سلمى إبراهيم وليد البنا", "فاطمة سامي ماجد الشناوي"), names);
        // Born 9/2/2019: the birth cells, then 22 days, 7 months and (year - 2019) years on 1 October.
        assertEquals(Arrays.asList("1", "يوسف خالد عادل عبد الله", "31902090131915", "16/09/2025", "09", "02", "2019", "22", "7", String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2019)), rows.get(6).subList(0, 10));
        assertEquals("الصف الأول الابتدائي", rows.get(6).get(12));
        // The nationality and the guardian's job (وظيفة ولي الأمر) from the student's record.
        assertEquals(Arrays.asList("ذكر", "مصرى"), rows.get(6).subList(10, 12));
        assertEquals("موظف", rows.get(6).get(15));
        assertEquals(Arrays.asList("مصطفى عادل عادل رزق", "نيجيرى"), Arrays.asList(rows.get(9).get(1), rows.get(9).get(11)));
    }

    // The other column set and split: register 31 (not first grade) a sheet a class, without the
    // grade column; the detailed record lists every student with its own columns.
    @Test
    public void register31PerClassAndDetailed() throws Exception {
        MainActivity activity = ClassListTest.synced(server);
        exportRegister(activity, "سجل 31، غير الصف الأول في المرحلة", "البنات الأول", DialogInterface.BUTTON_POSITIVE);
        assertEquals("SchoolRecords-31-10101-classes.xlsx", activity.exportFileName);
        assertEquals(Arrays.asList("صف-12-1"), sheetNames(activity.exportBytes));
        List<List<String>> rows = ClassListTest.sheet(activity.exportBytes, 1);
        assertFalse(rows.get(4).contains("الصف"));
        assertEquals("الفصل", rows.get(4).get(12));
        // Girls first: the two girls of grade 2, then the two boys.
        assertEquals("حبيبة أشرف أشرف منصور", rows.get(6).get(1));
        assertEquals("أنثى", rows.get(7).get(10));
        assertEquals("ذكر", rows.get(8).get(10));
        assertEquals(10, rows.size());
        HomeTest.tap(activity, "رجوع لشؤون الطلبة");
        HomeTest.tap(activity, "رجوع للرئيسية");
        exportRegister(activity, "البيانات التفصيلية لجميع الطلبة", "حسب المكان", DialogInterface.BUTTON_NEGATIVE);
        rows = ClassListTest.sheet(activity.exportBytes, 1);
        assertEquals(Arrays.asList("كود الطالب", "اسم الطالب", "الرقم القومي"), rows.get(4).subList(0, 3));
        assertEquals(15, rows.size());
        assertTrue(rows.get(5).get(0).startsWith("10010"));
    }
}
