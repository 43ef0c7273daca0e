package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static List<String> rowStarting(List<List<String>> rows, String first) {
        for (List<String> row : rows) if (!row.isEmpty() && row.get(0).equals(first)) return row;
        return null;
    }

    // The statistics form counts the synced students by grade, gender, religion and
    // nationality, on the page and in the xlsx.
    @Test
    public void statisticsFormExportsCounts() throws Exception {
        MainActivity activity = ClassListTest.synced(server);
        ClassListTest.openOfflineReports(activity);
        HomeTest.tap(activity, "استمارة الإحصاء الرسمية");
        assertTrue(HomeTest.shows(activity, "إجمالي التلاميذ: 10 • بنين: 5 • بنات: 5"));
        assertTrue(HomeTest.shows(activity, "حالة قيد غير مستجد/باق: 1"));
        HomeTest.tap(activity, "تصدير الاستمارة Excel");
        assertEquals("استمارة الاحصاء - مدرسة النصر الابتدائية - 10101.xlsx", activity.exportFileName);
        List<List<String>> rows = ClassListTest.sheet(activity.exportBytes, 1);
        assertEquals("المديرية: القاهرة", rows.get(1).get(0));
        // Grade 1: new 2 boys and 3 girls, one boy remaining; Muslims 3 boys and 2 girls, one
        // Christian girl; Egyptian but one boy (not Arab). Grade 2's transferred boy is neither new
        // nor remaining.
        assertEquals(Arrays.asList("الصف الأول الابتدائي", "2", "3", "1", "0", "6", "3", "2", "0", "1", "0", "0", "6", "2", "3", "0", "0", "1", "0", "6"), rowStarting(rows, "الصف الأول الابتدائي"));
        assertEquals(Arrays.asList("الجملة", "3", "4", "1", "1", "9", "4", "4", "1", "1", "0", "0", "10", "4", "5", "0", "0", "1", "0", "10"), rowStarting(rows, "الجملة"));
    }

    // The pupil budget: classes, density, gender and religion by grade and for the school;
    // its save names no counts of a register saved before, and the back key leads from it to
    // student affairs, then home, then out.
    @Test
    public void budgetFormExportsGradesAndTotal() throws Exception {
        MainActivity activity = ClassListTest.synced(server);
        RegisterTest.exportRegister(activity, "سجل 31، غير الصف الأول في المرحلة", "البنات الأول", DialogInterface.BUTTON_POSITIVE);
        assertEquals("الملف اتحفظ — 4 تلميذ في 1 ورقة", ExportSaveShareTest.save(activity));
        HomeTest.tap(activity, "رجوع لشؤون الطلبة");
        HomeTest.tap(activity, "رجوع للرئيسية");
        ClassListTest.openOfflineReports(activity);
        HomeTest.tap(activity, "ميزانية أعداد التلاميذ");
        assertTrue(HomeTest.shows(activity, "ديانة غير معروفة: 0 من 10 تلميذ، مش متحسبين مسلم ولا مسيحى"));
        HomeTest.tap(activity, "تصدير الميزانية Excel");
        assertEquals("ميزانية - مدرسة النصر الابتدائية - 10101.xlsx", activity.exportFileName);
        List<List<String>> rows = ClassListTest.sheet(activity.exportBytes, 1);
        assertEquals("مدرسة النصر الابتدائية", rows.get(2).get(0));
        assertEquals(Arrays.asList("الصف الأول الابتدائي", "2", "3", "6", "3", "3", "5", "3", "2", "1", "0", "1", "0", "0"), rowStarting(rows, "الصف الأول الابتدائي"));
        assertEquals(Arrays.asList("جملة المدرسة", "3", "3", "10", "5", "5", "8", "4", "4", "2", "1", "1", "0", "0"), rowStarting(rows, "جملة المدرسة"));
        assertEquals("الملف اتحفظ", ExportSaveShareTest.save(activity));
        activity.onBackPressed();
        assertTrue(HomeTest.shows(activity, "شؤون الطلبة • مدرسة النصر الابتدائية"));
        activity.onBackPressed();
        assertTrue(HomeTest.shows(activity, "تحقق وابدأ"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
