package com.amintech.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.school.LicenseUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startSchoolServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static MainActivity openCategories(SchoolServer server) throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "شؤون الطلبة");
        HomeTest.tap(activity, "الفئات المستثناة");
        SyncTest.waitFor(() -> !activity.loadingExcludedCategories);
        return activity;
    }

    // The ministry's excluded categories are listed; picking one records a pending request.
    @Test
    public void categoriesListedAndPickRecordsPendingRequest() throws Exception {
        MainActivity activity = openCategories(server);
        assertTrue(HomeTest.shows(activity, "ذوو الهمم"));
        // The licence configuration is licence state: the test puts it in place.
        activity.configData = new JSONObject().put("deviceId", "device-1");
        HomeTest.tap(activity, "ذوو الهمم");
        assertTrue(HomeTest.shows(activity, "الفئة: ذوو الهمم (3)"));
        assertTrue(HomeTest.shows(activity, "الطلبات المعلقة (1)"));
        JSONObject entry = LicenseUtils.getPendingArray(LicenseUtils.loadSchoolCache(activity, SyncTest.SCHOOL)).getJSONObject(0);
        assertEquals("device-1", entry.getString("key"));
        assertEquals(3, entry.getInt("categoryId"));
    }

    // Once fetched, the list is kept: it shows again with the server gone.
    @Test
    public void keptListShowsWithoutServer() throws Exception {
        MainActivity activity = openCategories(server);
        server.stop();
        HomeTest.tap(activity, "رجوع");
        HomeTest.tap(activity, "الفئات المستثناة");
        assertTrue(HomeTest.shows(activity, "أبناء الشهداء"));
    }

    // A list the server cannot give (here a rejected session) shows the reason, not a list.
    @Test
    public void rejectedSessionShowsReason() throws Exception {
        MainActivity activity = SyncTest.signedIn(server);
        server.stop();
        server = AppLauncher.startSchoolServer(); // the new server knows none of the old tokens
        HomeTest.tap(activity, "رجوع للرئيسية");
        HomeTest.tap(activity, "شؤون الطلبة");
        HomeTest.tap(activity, "الفئات المستثناة");
        SyncTest.waitFor(() -> !activity.loadingExcludedCategories);
        assertTrue(HomeTest.shows(activity, "قايمة الفئات ماجاتش: الوزارة رفضت الجلسة (401). سجّل دخول المدرسة تاني"));
        assertFalse(HomeTest.shows(activity, "أبناء الشهداء"));
    }
}
