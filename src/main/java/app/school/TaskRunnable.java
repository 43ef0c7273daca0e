/*
 * Runs one UI action chosen by `taskCode`, so a single `Runnable` class can serve as the handler
 * for many buttons. Most codes forward to one `MainActivity` call, and several codes share a
 * target. Code 4 builds the license import page, whose buttons are new `TaskRunnable`s with codes
 * 8 to 12. Codes 10, 11 and 14 carry their own logic: resending a saved license request, following
 * up a direct request, and showing excluded categories from a cached copy or a background fetch.
 * Shared state lives in activity fields and in the `SharedPreferences` held by the activity and
 * its router.
 */
package app.school;

import android.content.Intent;
import android.content.SharedPreferences;

import com.amintech.demo.MainActivity;
import com.amintech.demo.SheetActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskRunnable implements Runnable {

    public final int taskCode;
    public final MainActivity activity;

    public TaskRunnable(MainActivity activity, int taskCode) {
        this.taskCode = taskCode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;

        switch (this.taskCode) {
            case 0:
                mainActivity.showPendingRequests();
                return;

            case 1:
                mainActivity.loadSelectedSchool();
                return;

            case 2:
                mainActivity.refreshLicense(true);
                return;

            case 3:
                mainActivity.showActivationForm();
                return;

            case 4:
                mainActivity.showPage("استيراد الترخيص");
                // Each button re-enters this switch with the code given here, so these numbers
                // must stay in step with the cases below.
                mainActivity.addButton2("حدّث الترخيص من السيرفر", new TaskRunnable(mainActivity, 8));
                mainActivity.addButton2("استيراد ملف من الموبايل", new TaskRunnable(mainActivity, 9));
                mainActivity.addButton2("استلام الترخيص من السيرفر", new TaskRunnable(mainActivity, 10));

                // The follow-up button appears only when the stored `directPending` string is
                // non-empty.
                if (!mainActivity.getRouter().prefs.getString("directPending", "").isEmpty()) {
                    mainActivity.addButton2("متابعة طلب سابق", new TaskRunnable(mainActivity, 11));
                }

                mainActivity.addButton2("رجوع", new TaskRunnable(mainActivity, 12));
                return;

            case 5:
                mainActivity.checkAndStart();
                return;

            case 6:
                Intent intent = new Intent(mainActivity, SheetActivity.class);
                mainActivity.launchIntent(intent, -1);
                return;

            case 7:
                mainActivity.showPendingRequests2();
                return;

            case 8:
                mainActivity.refreshLicense(true);
                return;

            case 9:
                mainActivity.openAnyFilePicker();
                return;

            case 10:
                RequestHub router = mainActivity.getRouter();
                SharedPreferences statePrefs = router.prefs;
                // Nothing happens when no request was saved under `selfPendingCustomer`. A saved
                // value that is not valid JSON is dropped silently and the key stays in place.
                String savedCustomerJson = statePrefs.getString("selfPendingCustomer", "");

                if (!savedCustomerJson.isEmpty()) {
                    JSONObject customer;
                    try {
                        customer = new JSONObject(savedCustomerJson);
                    } catch (Exception error) {
                        return;
                    }

                    // Skip the request when the current license already covers the requested schools
                    if (!router.currentToken().isEmpty()) {
                        try {
                            String pendingCustomer = router.currentToken();
                            MainActivity host = (MainActivity) router.holder.activity;

                            // The current license is verified against the activity's config and
                            // public key. Any failure here, such as a payload without a `schools`
                            // array, is swallowed and the request is sent again below.
                            JSONObject payload = LicenseUtils.verifiedPayload(pendingCustomer, host.configData, host.keyPair.getPublic());
                            JSONArray schools = payload.getJSONArray("schools");

                            // For example, a license for schools A, B and C covers a request for A
                            // and C, so the three `selfPending` keys are cleared and nothing is
                            // sent; a request naming D goes through.
                            if (CryptoUtils.toStringList(schools).containsAll(LicenseUtils.schoolsOf(customer))) {
                                statePrefs.edit()
                                        .remove("selfPendingCustomer")
                                        .remove("selfPendingId")
                                        .remove("selfPendingAt")
                                        .commit();
                                return;
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // The send time is written with `commit`, which writes synchronously, before
                    // `submit` is called, so `selfPendingAt` is already stored when the request
                    // starts.
                    statePrefs.edit()
                            .putLong("selfPendingAt", System.currentTimeMillis())
                            .commit();
                    router.submit(new LicenseRequestTask2(router, customer, 5), new LicenseRequestTask(router, 3));
                }
                return;

            case 11:
                RequestHub directRouter = mainActivity.getRouter();
                SharedPreferences p = directRouter.prefs;
                // `clearRetry` runs before either branch, even when neither branch applies.
                directRouter.clearRetry();

                try {
                    String ack = p.getString("directAck", "");
                    // A stored acknowledgement takes priority and is submitted; a direct check is
                    // made only when there is none.
                    if (!ack.isEmpty()) {
                        directRouter.submit(new PasteClipboardTask(directRouter, ack), new LicenseRequestTask(directRouter, 1));
                    } else if (directRouter.pendingToken() != null && System.currentTimeMillis() - p.getLong("directLastCheck", 0L) > 60000L) {
                        directRouter.requestDirectCheck();
                    }
                } catch (Exception error) {
                    // Errors from either path go to the hub's reporter instead of escaping
                    // `run`.
                    directRouter.reporter.report(error);
                }
                return;

            case 12:
                mainActivity.showLicenseScreen();
                return;

            case 13:
                mainActivity.showPendingRequests();
                return;

            case 14:
                // The flag blocks a second fetch while one is in progress, and nothing happens
                // without an active session.
                if (mainActivity.loadingExcludedCategories || mainActivity.activeSession == null) {
                    return;
                }

                String currentSchool = mainActivity.selectedSchool;
                try {
                    // Exclusions are cached per school under `"excludedCats/"` plus the school
                    // name. A cached list is shown at once, and a parse error falls through to the
                    // fetch path.
                    String cachedExclusions = mainActivity.getStatePrefs().getString("excludedCats/" + currentSchool, "");
                    if (!cachedExclusions.isEmpty()) {
                        JSONArray jSONArray = new JSONArray(cachedExclusions);
                        LicenseUtils.validateCategories(jSONArray);
                        mainActivity.showCategoryList(jSONArray);
                        return;
                    }
                } catch (Exception ignored) {
                }

                CachedBatch cached = mainActivity.getCachedSchool(currentSchool);
                // Without a cached batch there is nothing to fetch from, so the user gets only a
                // message and a back button with code 18, which reopens the active session's
                // categories.
                if (cached == null) {
                    mainActivity.addInfoMessage("قايمة الفئات محتاجة اتصال أول مرة.");
                    mainActivity.addButton2("رجوع", new TaskRunnable(mainActivity, 18));
                } else {
                    // The flag is set before the thread starts, so a tap arriving meanwhile
                    // returns at the guard above. The page and loading message appear first; then
                    // `BackgroundTask` with code 4 runs on a thread named `excluded-cats`.
                    mainActivity.loadingExcludedCategories = true;
                    mainActivity.showPage("الفئات المستثناة");
                    mainActivity.addInfoMessage("بنجيب قايمة الفئات…");
                    new Thread(
                            new BackgroundTask(mainActivity, cached, currentSchool, 4),
                            "excluded-cats"
                    ).start();
                }
                return;

            case 15:
                mainActivity.showPendingRequests2();
                return;

            case 16:
                mainActivity.loadSelectedSchool();
                return;

            case 17:
                mainActivity.loadSelectedSchool();
                return;

            case 18:
                mainActivity.showCategories(mainActivity.activeSession);
                return;

            case 19:
                mainActivity.showCategories(mainActivity.activeSession);
                return;

            case 20:
                mainActivity.showPendingRequests();
                return;

            case 21:
                mainActivity.showPendingRequests();
                return;

            case 22:
                mainActivity.showPendingRequests();
                return;

            case 23:
                mainActivity.showPendingRequests();
                return;

            case 24:
                mainActivity.showPendingRequests();
                return;

            case 25:
                mainActivity.showPendingRequests2();
                return;

            case 26:
                mainActivity.showCategories(mainActivity.activeSession);
                return;

            case 27:
                mainActivity.checkAndStart();
                return;

            case 28:
                mainActivity.showPendingRequests();
                return;

            // Unknown codes fall back to `showPendingRequests`, the same target as codes 0, 13, 20
            // to 24 and 28.
            default:
                mainActivity.showPendingRequests();
        }
    }
}
