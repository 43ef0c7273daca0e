/*
 * Runs one of nine follow-up actions for the main activity, chosen by the kind code set in the
 * constructor. run() casts the untyped first and second fields back to the types that kind
 * expects, so a task built with the wrong pair fails with a ClassCastException. Several kinds read
 * and write activity state shared with other tasks: the selected keys, the checked ids, the
 * pending follow-up action and the school list. Most kinds end by handing edits or a background
 * job back to the activity. Kind 7 never touches views itself and posts its outcome through
 * runOnUiThread.
 */
package app.school;

import android.widget.EditText;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ActionTask implements Runnable {
    /**
     * Selects the branch in run(). The two typed constructors fix it at 7 or 8; the generic ones
     * accept any value, and anything outside 0 to 7 falls to the default branch.
     */
    public final int kind;
    public final MainActivity activity;
    public final Object first;
    public final String key;
    public final Object second;

    /**
     * The two generic constructors differ only in parameter order, so the key can come before or
     * after first; both leave the meaning of first and second to kind.
     */
    public ActionTask(MainActivity activity, String key, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.key = key;
        this.first = first;
        this.second = second;
    }

    public ActionTask(MainActivity activity, Object first, String key, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.key = key;
        this.second = second;
    }

    /**
     * Builds the default-branch task: first is the list tested for emptiness, and second is the
     * buffer whose stop flag (index) decides whether the selected keys are cleared.
     */
    public ActionTask(MainActivity activity, ArrayList first, ScoreBuffer second, String key) {
        this.kind = 8;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.key = key;
    }

    /**
     * Builds the kind 7 task, which fetches one week of rows for the grade, class and week given
     * in the request JSON.
     */
    public ActionTask(MainActivity activity, JSONObject second, CachedBatch first, String key) {
        this.kind = 7;
        this.activity = activity;
        this.second = second;
        this.first = first;
        this.key = key;
    }

    @Override
    public final void run() {
        // Also serves as kind 7's error text, which stays empty on success and is replaced by the
        // described exception on failure; elsewhere it turns class numbers into strings.
        String empty = "";
        // Stays null unless kind 7's fetch succeeds, so the receiving task gets either rows or an
        // error text.
        int[] rows = null;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                ArrayList gradeKeys = (ArrayList) first;
                JSONObject schoolCopy = (JSONObject) second;
                // Saves the form first so that formValues and the selector state read below match
                // what is on screen.
                activity.saveFormToState();
                // Works on a copy, so changes to activity.orderedKeys while the edits are built do
                // not affect the loop below.
                ArrayList orderedKeys = new ArrayList<>(activity.orderedKeys);
                if (orderedKeys.isEmpty()) {
                    UiHelper.showMessage(activity, "اختار تلميذ على الأقل");
                } else if (activity.editField == 0 && orderedKeys.size() > 1) {
                    UiHelper.showMessage(activity, "اسم التلميذ لتلميذ واحد. للجماعي استخدم Excel أو تصحيح الأسماء");
                } else {
                    Map values = new LinkedHashMap<>();
                    String text = activity.formValues.getOrDefault("text", "").trim();
                    // pendingSchool must hold a number here; a non-numeric value throws
                    // NumberFormatException out of run().
                    int schoolIndex = Integer.parseInt(activity.pendingSchool);
                    int field = activity.editField;
                    // Fields 0 to 4 are free-text edits whose key comes from cityKeys at the same
                    // index, so editField = 2 stores the trimmed text under address. Empty text
                    // stops with a prompt.
                    if (field <= 4) {
                        if (text.isEmpty()) {
                            UiHelper.showMessage(activity, "اكتب القيمة الجديدة");
                            return;
                        }
                        String[] cityKeys = new String[]{"name", "mother", "address", "phone", "mobile"};
                        values.put(cityKeys[activity.editField], text);
                    } else if (field == 5) {
                        // Takes the first column of the chosen religion row; a negative selector
                        // value is clamped to row 0.
                        values.put("religion", StudentEditUtils.religions[Math.max(0, activity.getStateInt("s1"))][0]);
                    } else if (field == 6) {
                        // Selector value 0 means no change and value n maps to option n-1, so only
                        // selectors above 0 add a key. For example, s3 = 2 stores languages[1][0]
                        // as lang1.
                        ArrayList statuses = StudentEditUtils.statusOptions(schoolIndex);
                        if (activity.getStateInt("s1") > 0) {
                            values.put("status", ((String[])statuses.get(activity.getStateInt("s1") - 1))[0]);
                        }
                        try {
                            List classes = activity.loadClassNumbers(key, activity.pendingSchool, schoolCopy);
                            if (activity.getStateInt("s2") > 0) {
                                values.put("class", classes.get(activity.getStateInt("s2") - 1) + empty);
                            }
                        } catch (Exception e) {
                            activity.showErrorDialog(e);
                            return;
                        }
                        if (activity.getStateInt("s3") > 0) {
                            values.put("lang1", StudentEditUtils.languages[activity.getStateInt("s3") - 1][0]);
                        }
                        if (activity.getStateInt("s4") > 0) {
                            values.put("lang2", StudentEditUtils.languages[activity.getStateInt("s4") - 1][0]);
                        }
                        if (activity.getStateInt("s5") > 0) {
                            values.put("merge", StudentEditUtils.mergeOptions[activity.getStateInt("s5") - 1][0]);
                        }
                        // If all five selectors were left at 0 there is nothing to send, so the
                        // user is asked to choose a value.
                        if (values.isEmpty()) {
                            UiHelper.showMessage(activity, "اختار قيمة واحدة على الأقل");
                            return;
                        }
                    } else {
                        // Any other field moves students to another level. s1 picks the track and
                        // is clamped to the last entry, so s1 = 9 with three tracks uses index 2.
                        String trackId = (String)gradeKeys.get(Math.min(activity.getStateInt("s1"), gradeKeys.size() - 1));
                        try {
                            List classes = activity.loadClassNumbers(key, trackId, schoolCopy);
                            // An empty class list for the new level aborts with an error, so a
                            // level is never sent without a class.
                            if (classes.isEmpty()) {
                                activity.showErrorDialog(new Exception("قايمة فصول الصف الجديد لسه ما نزلتش"));
                                return;
                            }
                            values.put("level", trackId);
                            // The class index is clamped the same way as the track, and the number
                            // is stored as a string.
                            values.put("class", classes.get(Math.min(activity.getStateInt("s2"), classes.size() - 1)) + empty);
                        } catch (Exception e) {
                            activity.showErrorDialog(e);
                            return;
                        }
                        if (activity.getStateInt("s3") > 0) {
                            // Here s3 indexes the status options of the new track rather than
                            // those of pendingSchool, and 0 again means unchanged.
                            values.put("status", ((String[])StudentEditUtils.statusOptions(Integer.parseInt(trackId)).get(activity.getStateInt("s3") - 1))[0]);
                        }
                    }
                    // every selected student gets its own copy of the same changes
                    Map edits = new LinkedHashMap<>();
                    int last = orderedKeys.size();
                    int i = 0;
                    while (i < last) {
                        Object code = orderedKeys.get(i);
                        i++;
                        // Duplicate codes in orderedKeys collapse into one entry, and the entries
                        // keep the selection order.
                        edits.put((String)code, new LinkedHashMap<>(values));
                    }
                    activity.schoolList = new ArrayList<>();
                    activity.submitEdits(key, edits);
                }
                return;
            }
            case 1: {
                ResultConsumer callback = (ResultConsumer)first;
                // The busy flag and the saved state entry for key are cleared even when the
                // activity is finishing and the callback is skipped. commit() writes
                // synchronously.
                activity.busy = false;
                activity.getStatePrefs().edit().remove(key).commit();
                if (!activity.isFinishing()) {
                    try {
                        // An exception from the callback is shown in a dialog instead of escaping
                        // run().
                        callback.accept(second);
                    } catch (Exception e) {
                        activity.showErrorDialog(e);
                    }
                }
                return;
            }
            case 2: {
                Pager report = (Pager)first;
                String path = (String)second;
                // Only delegates the export of report to path through runSafely.
                activity.runSafely(new ExportTask3(activity, report, key, path));
                return;
            }
            case 3: {
                ArrayList students = (ArrayList)first;
                ListPair send = (ListPair)second;
                // The retry action is stored in pendingAction2 only when there is something to
                // send, so a later default-branch task finds it and runs it.
                RetryTask action = new RetryTask(activity, key, send, 2);
                Map transfer = new LinkedHashMap();
                HashMap names = new HashMap();
                int studentCount = students.size();
                int i = 0;
                // Maps each row's code in column 0 to its suggested name in column 2 and skips
                // rows with an empty suggestion; a later row with the same code overwrites an
                // earlier one.
                while (i < studentCount) {
                    Object record = students.get(i);
                    i++;
                    String[] row = (String[])record;
                    if (!row[2].isEmpty()) {
                        names.put(row[0], row[2]);
                    }
                }
                // Only checked students that have a suggestion are sent, each as a single name
                // change; checked ids without one are left out without notice.
                for (String code : activity.checkedIds) {
                    if (names.containsKey(code)) {
                        Map values = new LinkedHashMap();
                        values.put("name", (String)names.get(code));
                        transfer.put(code, values);
                    }
                }
                if (transfer.isEmpty()) {
                    UiHelper.showMessage(activity, "اختار تلاميذ ليهم اسم مقترح");
                } else {
                    activity.pendingAction2 = action;
                    activity.schoolList = new ArrayList<>();
                    activity.submitEdits(key, transfer);
                }
                return;
            }
            case 4: {
                EditText input = (EditText)first;
                Map success = (Map)second;
                String code = input.getText().toString().trim();
                // The trimmed text must be 1 to 18 digits, so "12a" or an empty field shows a
                // message and sends no request.
                if (!code.matches("[0-9]{1,18}")) {
                    UiHelper.showMessage(activity, "اكتب كود التلميذ أرقام فقط");
                } else {
                    activity.requestStudent(this.key, code, empty, "code", success);
                }
                return;
            }
            case 5: {
                String[] student = (String[])first;
                Map success = (Map)second;
                // checkTransferAllowed is evaluated only after checkSchoolAccess returns true, and
                // the transfer starts only if both pass.
                if (activity.checkSchoolAccess(key) && activity.checkTransferAllowed(key, null)) {
                    activity.startBackgroundTask("طلب النقل", new TransferPdfLoader(activity, key, student), new ExportTask3(activity, key, success, student));
                }
                return;
            }
            case 6: {
                Object[] result = (Object[])first;
                String prefix = (String)second;
                // The archive is saved only while the school that was selected when the task was
                // built is still selected. result[0] must hold the zip bytes; key 12 and prefix a
                // give Schoolbook-pdf-group-12-a.zip.
                if (!activity.selectedSchool.equals(key)) {
                    UiHelper.showMessage(activity, "المدرسة المختارة اتغيرت. ارجع للمدرسة الأصلية لحفظ ملفاتها.");
                } else {
                    activity.handleExportResult((byte[])result[0], "Schoolbook-pdf-group-" + key + "-" + prefix + ".zip", "application/zip");
                }
                return;
            }
            case 7: {
                JSONObject request = (JSONObject)second;
                CachedBatch loaded = (CachedBatch)first;
                try {
                    // Any failure, from the license check through parsing grade and cls to the
                    // fetch itself, lands in the catch, so rows stays null and the described error
                    // is sent instead.
                    activity.checkLicenseValidity();
                    LinkedHashMap extraValues = new LinkedHashMap();
                    JSONObject extra = request.getJSONObject("values");
                    // Copies every entry of request.values into a map of strings that is passed to
                    // fetchWeek.
                    Iterator<String> iterator = extra.keys();
                    while (iterator.hasNext()) {
                        String code = iterator.next();
                        extraValues.put(code, extra.getString(code));
                    }
                    SchoolApiClient client = new SchoolApiClient(CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools")), loaded, new SchoolPanelTask(activity, 3));
                    rows = client.fetchWeek(key, Integer.parseInt(request.getString("grade")), Integer.parseInt(request.getString("cls")), request.getInt("week"), extraValues);
                } catch (Exception e) {
                    empty = AppException.describeError(e);
                }
                // Always posts a kind 6 ActivityTask: on success with rows and an empty message,
                // on failure with null rows and the error text.
                activity.runOnUiThread(new ActivityTask(activity, rows, empty, key, request, 6));
                return;
            }
            default: {
                ArrayList importedRows = (ArrayList)first;
                ScoreBuffer score = (ScoreBuffer)second;
                // The selected keys are cleared when the list is empty or the buffer's stop flag is set;
                // otherwise they are kept.
                if (importedRows.isEmpty() || score.index) {
                    activity.orderedKeys.clear();
                }
                // A pending follow-up action takes precedence, and the student editor opens only
                // when none is set. pendingAction2 is not cleared here.
                Runnable next = activity.pendingAction2;
                if (next != null) {
                    next.run();
                } else {
                    activity.showStudentEditor(key);
                }
                return;
            }
        }
    }
}
