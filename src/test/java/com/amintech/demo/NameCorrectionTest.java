package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class NameCorrectionTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // From the students' menu, the name review lists the school's names (select all checks
    // and clears them, and keeps a choice made on another page); two are corrected, previewed and saved, the site then shows both, and back
    // returns to the review.
    @Test
    public void twoNamesCorrected() throws Exception {
        MainActivity activity = StudentEditorTest.synced(server);
        HomeTest.tap(activity, "تصحيح الأسماء");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "تحديد الكل"));
        activity.checkedIds.add("1009999");
        HomeTest.tap(activity, "تحديد الكل");
        assertEquals(11, activity.checkedIds.size());
        HomeTest.tap(activity, "تحديد الكل");
        assertEquals(Collections.singleton("1009999"), activity.checkedIds);
        activity.checkedIds.clear();
        String[][] fixes = {{"1001001", "أحمد محمود خالد عبد العزيز"}, {"1001002", "سلمى إبراهيم وليد النجار"}};
        for (String[] fix : fixes) {
            StudentEditorTest.tapStarting(activity, StudentEditorTest.box(activity, fix[0]));
            ((EditText) activity.contentLayout.findViewWithTag("name/" + fix[0])).setText(fix[1]);
        }
        HomeTest.tap(activity, "معاينة الأسماء المختارة");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "جاهز 2 · موقوف 0"));
        // Five words: the split offered by hand puts the last two in the family name.
        HomeTest.tap(activity, "توزيع يدوي للاسم");
        StudentEditorTest.confirm();
        HomeTest.tap(activity, "حفظ على الموقع (2)");
        StudentEditorTest.confirm();
        SyncTest.waitFor(() -> HomeTest.shows(activity, "اتحفظ 2 من 2"));
        for (String[] fix : fixes) {
            assertEquals(fix[1], activity.createApiClient(SyncTest.SCHOOL).fetchRecord(SyncTest.SCHOOL, fix[0]).getString("studentName"));
        }
        assertEquals("عبد العزيز", activity.createApiClient(SyncTest.SCHOOL).fetchRecord(SyncTest.SCHOOL, "1001001").getString("familyName"));
        HomeTest.tap(activity, "رجوع");
        assertTrue(HomeTest.shows(activity, "معاينة الأسماء المختارة"));
    }
}
