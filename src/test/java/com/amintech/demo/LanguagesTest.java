package com.amintech.demo;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // The editor's class move and the languages: a student moved to the second grade with both languages chosen for
    // all and the merge chosen for the student; the site resets the languages of a moved student, so the save reports them and offers
    // to save them again, which keeps them.
    @Test
    public void moveThenResaveLanguages() throws Exception {
        MainActivity activity = StudentEditorTest.synced(server);
        HomeTest.tap(activity, "تعديل بيانات التلميذ");
        StudentEditorTest.tapStarting(activity, "التعديل: ");
        StudentEditorTest.pick(7);
        StudentEditorTest.tapStarting(activity, StudentEditorTest.box(activity, "1001001"));
        StudentEditorTest.tapStarting(activity, "الصف الجديد: ");
        StudentEditorTest.pick(1);
        HomeTest.tap(activity, "معاينة التعديل");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "جاهز 1 · موقوف 0"));
        HomeTest.tap(activity, "اللغة الأولى للكل");
        StudentEditorTest.pick(0);
        HomeTest.tap(activity, "اللغة الثانية للكل");
        StudentEditorTest.pick(1);
        HomeTest.tap(activity, "اختار الدمج");
        StudentEditorTest.pick(1);
        HomeTest.tap(activity, "حفظ على الموقع (1)");
        StudentEditorTest.confirm();
        StudentEditorTest.confirm();
        SyncTest.waitFor(() -> HomeTest.shows(activity, "اتحفظ 1 من 1"));
        HomeTest.tap(activity, "إعادة اللغات (1)");
        SyncTest.waitFor(() -> HomeTest.shows(activity, "✓ 1001001 اللغات اتحفظت"));
        JSONObject site = activity.createApiClient(SyncTest.SCHOOL).fetchRecord(SyncTest.SCHOOL, "1001001");
        assertEquals("12", site.getString("levelId"));
        assertEquals("1", site.getString("languageId1"));
        assertEquals("2", site.getString("languageId2"));
        assertEquals("1", site.getString("mergeId"));
    }
}
