/*
 * Runs one action on a MainActivity, selected by an integer code that is fixed when the task is
 * built. Most codes call a single activity method, and several codes share the same call. A few
 * codes have their own logic: resizing the buttons of a small menu screen, recording the
 * disclaimer acceptance, building an activation draft, and checking a licence request before it is
 * sent. Everything runs inside run(), so the caller decides which thread it runs on.
 */
package app.school;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.amintech.demo.MainActivity;

import java.security.KeyPair;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runs one MainActivity action; {@code action} selects which one.
 */
public final class ActivityActionTask implements Runnable {
    /**
     * Chosen once in the constructor; run() switches on it. Codes not listed in the switch fall to
     * the default branch, which loads the selected school like code 28.
     */
    public final int action;
    public final MainActivity activity;

    /**
     * Has no side effects; all the work happens when run() is called.
     */
    public ActivityActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                // Enlarge the buttons of a small menu screen (no inputs or tables on it).
                if (activity.contentLayout != null) {
                    // The resize only runs when currentSchool contains one of two fixed phrases;
                    // for any other value, code 0 does nothing.
                    String current = activity.currentSchool;
                    if (current.contains("مراجعة بيانات الطلبة PDF") || current.contains("كشوف الفصول لكل الصفوف")) {
                        int buttonCount = 0;
                        for (int childIndex = 0; childIndex < activity.contentLayout.getChildCount(); ++childIndex) {
                            View child = activity.contentLayout.getChildAt(childIndex);
                            // Any EditText or TableLayout among the direct children stops the
                            // whole action, so no button is touched even if some were already
                            // counted.
                            if (child instanceof EditText || child instanceof TableLayout) return;
                            if (!(child instanceof Button)) continue;
                            ++buttonCount;
                        }
                        // Only one to four buttons qualify. For example, five buttons or none
                        // means the layout is left as it is.
                        if (buttonCount < 1 || buttonCount > 4) return;
                        for (int j = 0; j < activity.contentLayout.getChildCount(); ++j) {
                            View child2 = activity.contentLayout.getChildAt(j);
                            if (!(child2 instanceof Button)) continue;
                            Button button = (Button)child2;
                            // Sizes go through dpToPx so they scale with screen density;
                            // setTextSize(float) takes scaled pixels.
                            button.setMinHeight(activity.dpToPx(84));
                            button.setTextSize(17.0f);
                            button.setPadding(activity.dpToPx(16), activity.dpToPx(16), activity.dpToPx(16), activity.dpToPx(16));
                            // Assumes each button sits directly in a LinearLayout. Other layout
                            // params would throw ClassCastException here.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
                            params.setMargins(activity.dpToPx(6), activity.dpToPx(18), activity.dpToPx(6), activity.dpToPx(12));
                            button.setLayoutParams(params);
                        }
                    }
                }
                break;
            }
            case 1: {
                activity.finish();
                break;
            }
            case 2: {
                new AlertDialog.Builder(activity).setTitle("مقدرناش نتأكد إن الملف اتكتب صح").setMessage(MainActivity.saveResultMessage(1)).setPositiveButton("تمام", null).show();
                break;
            }
            case 3: {
                Thread t;
                // A failure to get or create the key is swallowed, and pair stays null. That only
                // skips the background report below; the rest of the action still runs.
                KeyPair pair = null;
                try {
                    pair = MainActivity.getOrCreateAttestationKey();
                } catch (Exception e) {}
                // Falls back to "0" when there is no licence, the schools list is empty, or
                // reading the JSON throws. Otherwise the first licensed school is used.
                String schoolId = "0";
                try {
                    if (activity.licenseJson != null) {
                        ArrayList<String> schools = CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools"));
                        if (!schools.isEmpty()) schoolId = schools.get(0);
                    }
                } catch (Throwable e) {}
                // Record the acceptance locally; report it in the background only when that worked and a key exists.
                boolean recorded;
                try {
                    // Stores the acceptance time in epoch seconds with sent=false, under a single
                    // "disclaimer" key that each acceptance overwrites.
                    JSONObject entry = new JSONObject().put("at", System.currentTimeMillis() / 1000L).put("sent", false);
                    // apply() queues the disk write without waiting, so recorded=true means the
                    // edit was accepted, not that the write has finished.
                    activity.getApplicationContext().getSharedPreferences("school-acceptance-v1", Context.MODE_PRIVATE).edit().putString("disclaimer", entry.toString()).apply();
                    recorded = true;
                } catch (Throwable e) {
                    recorded = false;
                }
                if (recorded && pair != null) {
                    // A daemon thread does not keep the process alive on exit. DisclaimerReport
                    // receives the school id, the key pair and action 0.
                    t = new Thread(new DisclaimerReport(activity, schoolId, pair, 0), "disclaimer");
                    t.setDaemon(true);
                    t.start();
                }
                // Runs whether or not the acceptance was recorded or reported.
                activity.checkAndStart();
                break;
            }
            case 4: {
                activity.checkAndStart();
                break;
            }
            case 5: {
                activity.checkAndStart();
                break;
            }
            case 6: {
                activity.checkAndStart();
                break;
            }
            case 7: {
                activity.refreshLicense(true);
                break;
            }
            case 8: {
                activity.showMainPage();
                break;
            }
            case 9: {
                activity.openAnyFilePicker();
                break;
            }
            case 10: {
                activity.showActivationForm();
                break;
            }
            case 11: {
                activity.showAboutScreen();
                break;
            }
            case 12: {
                // Runs on activity.networkWatcher. Code 26 passes a different SchoolPanelTask
                // action through runSafely instead.
                activity.networkWatcher.submit(new SchoolPanelTask(activity, 2));
                break;
            }
            case 13: {
                activity.openAnyFilePicker();
                break;
            }
            case 14: {
                activity.showMainPage();
                break;
            }
            case 15: {
                activity.showMoreMenu(activity.selectedSchool);
                break;
            }
            case 16: {
                activity.showSchoolAccounts();
                break;
            }
            case 17: {
                activity.showLicenseScreen();
                break;
            }
            case 18: {
                activity.showConsentScreen();
                break;
            }
            case 19: {
                activity.showAboutScreen();
                break;
            }
            case 20: {
                activity.showPendingRequests2();
                break;
            }
            case 21: {
                activity.checkAndStart();
                break;
            }
            case 22: {
                try {
                    // Replaces any earlier draft with the current schools JSON, then appends an
                    // empty name/code row for the form to fill in.
                    activity.activationDraft = activity.collectSchoolsJson();
                    activity.activationDraft.getJSONArray("schools").put(new JSONObject().put("name", "").put("code", ""));
                    activity.showActivationForm();
                } catch (Exception e) {
                    // A missing "schools" array, or any failure in the steps above, ends here, and
                    // the activation form is not shown.
                    activity.showErrorDialog(e);
                }
                break;
            }
            case 23: {
                activity.openAnyFilePicker();
                break;
            }
            case 24: {
                RequestHub r = activity.getRouter();
                // Hands both LicenseRequestTask instances, actions 0 and 2, to the router in one
                // execute call.
                r.submit(new LicenseRequestTask(r, 0), new LicenseRequestTask(r, 2));
                break;
            }
            case 25: {
                RequestHub router = activity.getRouter();
                ErrorReporter reporter = router.reporter;
                try {
                    // A pending request is shown instead of starting a new one, so only one
                    // request is prepared at a time.
                    if (router.pendingRequest() != null) {
                        router.showPending();
                    } else {
                        AlertDialog.Builder b;
                        // Requires the reporter's target to be a MainActivity; another type would
                        // throw here.
                        MainActivity ma = (MainActivity)reporter.target;
                        JSONObject j = ma.collectSchoolsJson();
                        // An empty blob means there is no earlier licence, and the coverage check
                        // below is skipped.
                        String blob = router.currentToken();
                        if (!blob.isEmpty()) {
                            JSONObject old = JsonUtils.verifyLicense(blob, ma.publicKey, ma.keyPair.getPublic());
                            // The new request must include every school from the decoded earlier
                            // licence. For example, old {A,B} and new {A} throws; new {A,B,C}
                            // passes.
                            if (!LicenseUtils.schoolsOf(j).containsAll(CryptoUtils.toStringList(old.getJSONArray("schools")))) {
                                throw new Exception("الطلب لازم يشمل كل المدارس المرخصة السابقة");
                            }
                        }
                        b = new AlertDialog.Builder(ma).setTitle("إرسال طلب مشفر للمُصدر؟").setMessage("سيظهر اسم مسؤول الإحصاء لخدمة التفعيل الخاصة بالمُصدر لتسمية الطلب، ويُحفظ لمدة أقصاها ٣٠ يومًا. باقي بيانات الطلب، الموبايل والمدارس والترخيص السابق، تظل مشفرة. لا كلمات مرور. الموافقة والترخيص بيد المالك فقط.");
                        // Only the positive button acts; it passes the router, the previous blob
                        // and the schools JSON to DirectRequestListener. Cancel just closes the
                        // dialog.
                        b.setNegativeButton("إلغاء", null).setPositiveButton("إرسال", new DirectRequestListener(router, blob, j)).show();
                    }
                }
                catch (Exception e) {
                    // Decode, JSON and coverage failures are all routed to the reporter rather
                    // than shown by this task.
                    reporter.report(e);
                }
                break;
            }
            case 26: {
                activity.runSafely(new SchoolPanelTask(activity, 1));
                break;
            }
            case 27: {
                activity.checkAndStart();
                break;
            }
            case 28: {
                activity.loadSelectedSchool();
                break;
            }
            default:
                activity.loadSelectedSchool();
                break;
        }
    }
}
