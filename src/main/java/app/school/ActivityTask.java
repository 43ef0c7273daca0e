/*
 * Packs up to five loosely typed arguments and a kind code so that one Runnable can carry several
 * different deferred actions; run() casts the fields back to the types each kind expects and then
 * dispatches on kind. Kinds 0 to 4 and the default branch work on a MainActivity. They open a
 * student search, pass lookups through runSafely, fetch a download result and hand it to the UI
 * thread, save a PDF, or report an upload check in a dialog. Kind 5 has its own constructor and
 * reranks a list of names against an EditText's text, filling the lists behind an ArrayAdapter.
 * The constructor and the kind must agree, because every field is cast unchecked in run().
 */
package app.school;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.amintech.demo.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

// callbacks
public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run(); any value other than 0 to 5 falls through to the default dialog
     * branch.
     */
    public final int kind;
    /**
     * Declared as KeyEvent.Callback so it can hold either a MainActivity or, for kind 5, an
     * EditText, since both activities and views implement that interface.
     */
    public final KeyEvent.Callback activity;
    public final Object data;
    /**
     * Serializable so it can hold a String or, for kind 5, the ArrayList of candidate names.
     */
    public final Serializable text;
    public final Object extra;
    public final Object payload;

    public ActivityTask(MainActivity activity, Object data, String text, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.text = text;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Same fields as the first constructor but takes Serializable values, so callers can pass
     * int[] arrays as data or extra, as kind 2 and the default branch expect.
     */
    public ActivityTask(MainActivity activity, String text, Serializable data, Serializable extra, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.data = data;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Kind 5 only: data and extra receive the output index and name lists, text holds all
     * candidate names, activity is the query field and payload is the adapter to refresh.
     */
    public ActivityTask(ArrayList data, ArrayList extra, EditText activity, ArrayList text, ArrayAdapter payload) {
        this.kind = 5;
        this.data = data;
        this.extra = extra;
        this.activity = activity;
        this.text = text;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.activity;
                ArrayList list = (ArrayList) this.data;
                String s = (String) this.text;
                ArrayList list1 = (ArrayList) this.extra;
                JSONObject object = (JSONObject) this.payload;
                activity.readFormIntoRecord();
                activity.showSearchDialog("اكتب جزء من اسم التلميذ", list, new StudentMatchConsumer(activity, s, list1, object));
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.activity;
                String s = (String) this.text;
                String s1 = (String) this.data;
                String s2 = (String) this.extra;
                EditText text = (EditText) this.payload;
                activity.runSafely(new ExportTask(activity, s, s1, s2, text, 0));
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.activity;
                String s = (String) this.text;
                String s1 = (String) this.data;
                int[] is = (int[]) this.extra;
                String s2 = (String) this.payload;
                activity.runSafely(new ExportTask(activity, s, s1, is, s2));
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.activity;
                CallableTask q = (CallableTask) this.data;
                String s = (String) this.text;
                ResultConsumer r = (ResultConsumer) this.extra;
                String s1 = (String) this.payload;
                // If checkLicenseValidity throws, it takes the same path as a failed get(): both
                // post BackgroundTask with the payload string and the exception.
                try {
                    activity.checkLicenseValidity();
                    Object o = q.get();
                    // The fetched value is not handled here; it goes to the UI thread wrapped in
                    // ActionTask together with the callback r.
                    activity.runOnUiThread(new ActionTask(activity, s, r, o, 1));
                    return;
                } catch (Exception e1) {
                    activity.runOnUiThread(new BackgroundTask(activity, s1, e1, 3));
                    return;
                }
            }
            case 4: {
                MainActivity activity = (MainActivity) this.activity;
                String s = (String) this.text;
                byte[] bs = (byte[]) this.data;
                String s2 = (String) this.extra;
                String s1 = (String) this.payload;
                try {
                    // The file name is built from the text, extra and payload strings; any
                    // exception while naming or saving ends in an error dialog instead of
                    // propagating.
                    String fileName = LicenseUtils.buildFileName(s, s2, s1);
                    activity.saveFile(s, bs, fileName, "application/pdf");
                    return;
                } catch (Exception e1) {
                    activity.showErrorDialog(e1);
                    return;
                }
            }
            case 5: {
                ArrayList list = (ArrayList) this.data;
                ArrayList list1 = (ArrayList) this.extra;
                EditText text = (EditText) this.activity;
                ArrayList list2 = (ArrayList) this.text;
                ArrayAdapter adapter = (ArrayAdapter) this.payload;
                // Both output lists are cleared first so that they only ever mirror the current
                // query's matches.
                list.clear();
                list1.clear();
                String query = text.getText().toString();
                String[][] tables = StudentEditUtils.tables;
                ArrayList scored = new ArrayList();
                // Each candidate's score is the sum, over the query tokens, of the cheapest match
                // against any of its words: 0 for a prefix, 2 for a substring, 4 for a near match.
                // Lower is better, and a single unmatched token drops the candidate.
                for (int i = 0; i < list2.size(); i++) {
                    String name = (String) list2.get(i);
                    String[] queryTokens;
                    // If the normalized query is empty there are no tokens, so every candidate
                    // scores 0 and is kept.
                    if (StudentEditUtils.normalize(query).isEmpty()) {
                        queryTokens = new String[0];
                    } else {
                        queryTokens = StudentEditUtils.normalize(query).split(" ");
                    }
                    int score;
                    if (queryTokens.length != 0) {
                        String[] nameWords = StudentEditUtils.normalize(name).split(" ");
                        int length = queryTokens.length;
                        score = 0;
                        for (int i2 = 0; i2 < length; i2++) {
                            String token = queryTokens[i2];
                            int bestCost = -1;
                            for (String word : nameWords) {
                                int cost;
                                if (word.startsWith(token)) {
                                    cost = 0;
                                } else if (word.contains(token)) {
                                    cost = 2;
                                } else if (token.length() >= 4 && word.length() >= 3 && (StudentEditUtils.editDistance(token, word.length() > token.length() ? word.substring(0, token.length()) : word) <= 1 || StudentEditUtils.editDistance(token, word) <= 1)) {
                                    cost = 4;
                                } else {
                                    cost = -1;
                                }
                                // Keeps the lowest non-negative cost found among the candidate's
                                // words.
                                if (cost >= 0 && (bestCost < 0 || cost < bestCost)) {
                                    bestCost = cost;
                                }
                            }
                            if (bestCost < 0) {
                                score = -1;
                                break;
                            }
                            // Example: query "sa al" against "salem ali" gives 0 + 0 = 0; against
                            // "hassan ali", "sa" is only contained in "hassan", so the total is 2
                            // + 0 = 2.
                            score += bestCost;
                        }
                    } else {
                        score = 0;
                    }
                    if (score >= 0) {
                        // Stores the pair as {score, index} so that the original position survives
                        // the sort done by ValueComparator.
                        scored.add(new int[] { score, i });
                    }
                }
                Collections.sort(scored, new ValueComparator(1));
                ArrayList topIndexes = new ArrayList();
                Iterator entryIterator = scored.iterator();
                while (entryIterator.hasNext()) {
                    int[] entry = (int[]) entryIterator.next();
                    // Only the first 200 entries after sorting are kept.
                    if (topIndexes.size() >= 200) {
                        break;
                    }
                    topIndexes.add(entry[1]);
                }
                Iterator indexIterator = topIndexes.iterator();
                while (indexIterator.hasNext()) {
                    int intValue = (Integer) indexIterator.next();
                    // The index list stays parallel to the name list, so position p in list1 maps
                    // back to list2 through list.get(p).
                    list.add(intValue);
                    list1.add((String) list2.get(intValue));
                }
                // The adapter is notified only after both lists have been fully rebuilt.
                adapter.notifyDataSetChanged();
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.activity;
                int[] is = (int[]) this.data;
                String s = (String) this.text;
                String s1 = (String) this.extra;
                JSONObject object = (JSONObject) this.payload;
                // Nothing is shown when the activity is finishing, because a dialog cannot be
                // attached to a closing window.
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder1;
                // A null array means the read failed; s is appended in parentheses only when it is
                // non-empty, and the pending mark is left alone.
                if (is == null) {
                    builder1 = new AlertDialog.Builder(activity).setTitle("تعذرت القراءة").setMessage(new StringBuilder("لم نتمكن من قراءة الفصل من الموقع")
                            .append(s.isEmpty() ? "" : " (" + s + ")").append(". العلامة لسه موجودة.").toString());
                    builder1 = builder1.setPositiveButton("تمام", null);
                } else if (is[0] != is[1]) {
                    builder1 = new AlertDialog.Builder(activity).setTitle("نتيجة المراجعة")
                            .setMessage("الموقع مش مطابق: " + is[0] + " من " + is[1] + " تلميذ بس مسجلين بالقيم المطلوبة (الأسبوع " + object.optInt("week") + "). ممكن الرفع ما اكتملش.")
                            .setNegativeButton("إغلاق", null).setPositiveButton("امسح العلامة وحاول من جديد", new DialogClickListener(activity, s1, 9));
                } else {
                    // When the counts match, the pending mark for s1 is cleared immediately,
                    // before the dialog is even shown.
                    activity.clearPending(s1);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("نتيجة المراجعة")
                            .setMessage("الموقع مطابق: الغياب مسجل لـ " + is[0] + " تلميذ (الأسبوع " + object.optInt("week") + "). اتمسحت العلامة، تقدر ترفع من جديد.");
                    builder1 = builder.setPositiveButton("تمام", null);
                }
                builder1.show();
            }
        }
    }
}
