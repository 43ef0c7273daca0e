/*
 * Looks up a list of national ID codes one by one for a school, then renders the results. get
 * validates the list, queries each code through an ExportTask3 and collects the outcomes in an
 * ItemCollector, stopping real lookups after the first failure. accept takes that collector and
 * builds a results page: a summary card, a table, a stop notice and follow-up buttons. Both
 * methods share the one-element results array, where get stores the school's cached JSON so accept
 * can show its sync time.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONObject;

public final class BatchLookupTask implements CallableTask, ResultConsumer {
    public final MainActivity activity;
    /**
     * One-element array shared with ExportTask3 and with accept; slot 0 holds the cached school
     * JSON loaded in get.
     */
    public final JSONObject[] results;
    public final String schoolName;
    public final ArrayList codes;
    /**
     * Null when there is no live session; accept then labels the results as matches from a cached
     * copy.
     */
    public final CachedBatch session;

    public BatchLookupTask(final MainActivity activity, final String schoolName, final ArrayList codes, final CachedBatch session, final JSONObject[] results) {
        this.activity = activity;
        this.schoolName = schoolName;
        this.codes = codes;
        this.session = session;
        this.results = results;
    }

    /**
     * Sets the same fields as the first constructor; only the parameter order differs.
     */
    public BatchLookupTask(final MainActivity activity, final JSONObject[] results, final String schoolName, final ArrayList codes, final CachedBatch session) {
        this.activity = activity;
        this.results = results;
        this.schoolName = schoolName;
        this.codes = codes;
        this.session = session;
    }

    @Override
    public final Object get() {
        try {
            // Loaded before validation, so results[0] is filled even when the list is rejected
            // below.
            final JSONObject loadJsonCached = activity.loadJsonCached(schoolName);
            this.results[0] = loadJsonCached;
            final ExportTask3 exportTask3 = new ExportTask3(this.activity, this.schoolName, this.session, this.results);
            if (this.codes.isEmpty()) {
                throw new Exception("\u0642\u0627\u0626\u0645\u0629 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d\u0629");
            }
            if (this.codes.size() > 20000) {
                throw new Exception("\u0627\u0644\u062d\u062f \u0627\u0644\u0623\u0642\u0635\u0649 20000 \u0631\u0642\u0645 \u0645\u062e\u062a\u0644\u0641 \u0641\u064a \u0627\u0644\u062f\u0641\u0639\u0629");
            }
            // Used only to count distinct normalized codes.
            final LinkedHashSet<Object> set = new LinkedHashSet<Object>();
            for (final Object code : this.codes) {
                set.add(JsonUtils.normalizeNationalId((String) code));
            }
            // Duplicates are judged after normalization, so two entries that normalize alike
            // reject the whole batch. For example, three codes where two normalize alike give a
            // set of 2 against a list of 3. The loop below still looks up each code as given.
            if (set.size() != this.codes.size()) {
                throw new Exception("\u0627\u0644\u0642\u0627\u0626\u0645\u0629 \u062a\u062d\u062a\u0648\u064a \u062a\u0643\u0631\u0627\u0631\u0627\u062a");
            }
            final ItemCollector itemCollector = new ItemCollector();
            for (final Object code : this.codes) {
                final String nationalId = (String) code;
                // After the first failure or interruption, the remaining codes are recorded as not attempted.
                if (itemCollector.dirty || Thread.currentThread().isInterrupted() || Thread.currentThread().isInterrupted()) {
                    itemCollector.dirty = true;
                    itemCollector.items.add(new Candidate(nationalId, "\u0644\u0645 \u062a\u062a\u0645 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629", null));
                }
                else {
                    try {
                        // total counts attempted lookups and position counts successful ones,
                        // since position rises only after findSchoolRecord returns. For five codes
                        // where the third throws, total is 3 and position is 2. The collector then
                        // holds two verified items, one stop item and two not-attempted items.
                        ++itemCollector.total;
                        itemCollector.items.add(new Candidate(nationalId, "\u0646\u062a\u064a\u062c\u0629 \u0645\u062a\u062d\u0642\u0642\u0629", exportTask3.findSchoolRecord(nationalId)));
                        ++itemCollector.position;
                    }
                    catch (Exception ex) {
                        String message = ex.getMessage();
                        // A null or blank message gets a fixed fallback, so the stop item and
                        // filter always carry text.
                        if (message == null || message.trim().isEmpty()) {
                            message = "\u062e\u0637\u0623 \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641";
                        }
                        itemCollector.items.add(new Candidate(nationalId, "\u062a\u0648\u0642\u0641\u0646\u0627 \u0639\u0646\u062f \u0627\u0644\u0631\u0642\u0645 \u062f\u0647: ".concat(message), null));
                        itemCollector.dirty = true;
                        // The trimmed message is kept in filter so accept can show why the batch
                        // stopped.
                        itemCollector.filter = message.trim();
                    }
                }
            }
            return itemCollector;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public final void accept(final Object result) {
        try {
            final ItemCollector itemCollector = (ItemCollector) result;
            // Chooses the wording of the summary card: a live session gets one fixed note, while
            // cached matches get another note followed by the last sync time.
            final boolean hasSession = this.session != null;
            final JSONObject cached = this.results[0];
            final int textColor = activity.textColor;
            final String selectedSchool = activity.selectedSchool;
            // If the active school changed while the lookups ran, the results are dropped by
            // throwing instead of being drawn on the other school's page.
            if (!selectedSchool.equals(schoolName)) {
                throw new Exception("\u0627\u0644\u0645\u062f\u0631\u0633\u0629 \u0627\u0644\u0646\u0634\u0637\u0629 \u0627\u062a\u063a\u064a\u0631\u062a. \u062a\u062c\u0627\u0647\u0644\u0646\u0627 \u0627\u0644\u0646\u062a\u064a\u062c\u0629");
            }
            activity.getSchoolDisplayName(schoolName);
            activity.showPage("\u0646\u062a\u064a\u062c\u0629 \u0627\u0644\u0628\u062d\u062b \u0627\u0644\u0645\u062c\u0645\u0639");
            long optLong = 0L;
            // syncedAt defaults to 0 when the cache or the key is missing, and the card then shows
            // a fixed unknown-time text.
            if (cached != null) {
                optLong = cached.optLong("syncedAt", 0L);
            }
            // The title reports successes out of the full list, e.g. 2 of 5. Because + binds
            // tighter than ?:, the sync time is appended only in the no-session branch. It is
            // formatted as yyyy-MM-dd HH:mm in the ar-EG locale.
            activity.addCard("\u062a\u0623\u0643\u062f " + itemCollector.position + " \u0645\u0646 " + this.codes.size() + " \u0631\u0642\u0645\u064b\u0627", hasSession ? ("\u0627\u0633\u062a\u0639\u0644\u0627\u0645\u0627\u062a \u0642\u0631\u0627\u0621\u0629 \u0641\u0642\u0637 \u0645\u0646 \u0627\u0644\u0648\u0632\u0627\u0631\u0629\u060c \u0628\u062f\u0648\u0646 \u0625\u0636\u0627\u0641\u0629 \u0623\u0648 \u062a\u0639\u062f\u064a\u0644") : ("\u0645\u0637\u0627\u0628\u0642\u0627\u062a \u0645\u0646 \u0646\u0633\u062e\u0629 \u0645\u062d\u0641\u0648\u0638\u0629 \u0642\u062f\u064a\u0645\u0629\u060c \u0644\u064a\u0633\u062a \u0628\u062d\u062b\u064b\u0627 \u0634\u0627\u0645\u0644\u064b\u0627. \u0622\u062e\u0631 \u0645\u0632\u0627\u0645\u0646\u0629: ") + ((optLong < 1L) ? "\u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641" : new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("ar", "EG")).format(new Date(optLong))));
            final ArrayList list = new ArrayList();
            final ArrayList list2 = new ArrayList();
            for (final Object item : itemCollector.items) {
                final Candidate candidate = (Candidate) item;
                final JSONObject record = candidate.record;
                String schoolDisplayName = "";
                String name;
                String school;
                String status;
                // Items without a record, whether not attempted or stopped, get empty fields here
                // and fixed placeholders below.
                if (record != null) {
                    name = StudentJson.fullName(record);
                    FieldReader.first(record, "studentCode", "stdStudentId", "student_Code");
                    FieldReader.first(record, "className", "acdYear", "_alphaGradeCode");
                    FieldReader.first(record, "classNumber", "classNo", "_classCode");
                    school = FieldReader.first(record, "schoolName", "schooL_NAME");
                    status = FieldReader.first(record, "statusDesc", "resultStatelName", "enrollmentStatus");
                }
                else {
                    school = "";
                    status = "";
                    name = "";
                }
                if (name.isEmpty()) {
                    // An empty name gets one placeholder when there is no record and another when
                    // the record has no readable name.
                    name = (record == null) ? "\u0645\u0641\u064a\u0634 \u0646\u062a\u064a\u062c\u0629" : "\u0628\u062f\u0648\u0646 \u0627\u0633\u0645";
                }
                // A record without its own school name falls back to the display name of the
                // batch's school; rows without a record keep an empty school column.
                if (school.isEmpty()) {
                    if (record != null) {
                        schoolDisplayName = activity.getSchoolDisplayName(schoolName);
                    }
                }
                else {
                    schoolDisplayName = school;
                }
                if (record == null) {
                    status = "\u0628\u062f\u0648\u0646 \u0646\u062a\u064a\u062c\u0629";
                }
                // Rows and click handlers are built in step, so index i of list2 belongs to row i;
                // a handler is added even when the record is null.
                list.add(Arrays.asList(candidate.code, name, schoolDisplayName, status));
                list2.add(new RecordClickHandler(activity, record, 1));
            }
            // Passes four headers with one width value each, the rows, a copy label, the per-row
            // handlers and 11.
            activity.buildTable(Arrays.asList("\u0627\u0644\u0631\u0642\u0645 \u0627\u0644\u0642\u0648\u0645\u064a", "\u0627\u0644\u0627\u0633\u0645", "\u0627\u0644\u0645\u062f\u0631\u0633\u0629", "\u0627\u0644\u062d\u0627\u0644\u0629"), new int[] { 104, 80, 60, 42 }, list, "\u0646\u0633\u062e", list2, 11);
            if (itemCollector.dirty) {
                final StringBuilder append = new StringBuilder("\u0627\u0644\u062f\u0641\u0639\u0629 \u062a\u0648\u0642\u0641\u062a: ");
                String filter;
                // filter is set only when a lookup threw, so a stop from interruption shows the
                // fixed fallback text.
                if (itemCollector.filter.isEmpty()) {
                    filter = "\u0623\u0648\u0644 \u0631\u0641\u0636\u060c \u0648\u0627\u0644\u0623\u0631\u0642\u0627\u0645 \u0627\u0644\u0628\u0627\u0642\u064a\u0629 \u0644\u0645 \u062a\u064f\u0637\u0644\u0628.";
                }
                else {
                    filter = itemCollector.filter;
                }
                activity.addTextView(append.append(filter).toString(), 11, textColor, false);
            }
            activity.addTextView("\u063a\u064a\u0627\u0628 \u0627\u0644\u0646\u062a\u064a\u062c\u0629 \u0645\u0634 \u0625\u062b\u0628\u0627\u062a \u0625\u0646 \u0627\u0644\u062a\u0644\u0645\u064a\u0630 \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f. \u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0643\u0627\u0645\u0644\u0629 \u0641\u064a \u0645\u0644\u0641 Excel.", 11, textColor, false);
            // Export receives the original code list and the whole collector, including items that
            // were never attempted.
            activity.addButton2("\u062a\u0635\u062f\u064a\u0631 \u0646\u062a\u0627\u0626\u062c \u0627\u0644\u062f\u0641\u0639\u0629 Excel", new BackgroundTask(activity, this.codes, itemCollector, 7));
            // The resume button appears only after a stop that left pending items, and its label
            // shows how many remain.
            if (itemCollector.dirty && !itemCollector.getPendingItems().isEmpty()) {
                activity.addButton2("\u0643\u0645\u0651\u0644 \u0627\u0644\u0628\u0627\u0642\u064a (" + itemCollector.getPendingItems().size() + " \u0631\u0642\u0645)", new BackgroundTask(activity, schoolName, itemCollector, 8));
            }
            activity.addButton2("\u0642\u0627\u0626\u0645\u0629 \u062c\u062f\u064a\u062f\u0629", new BackToRowsTask(activity, schoolName, 5));
            activity.addButton2("\u0631\u062c\u0648\u0639 \u0644\u0634\u0624\u0648\u0646 \u0627\u0644\u0637\u0644\u0627\u0628", new ActionTask2(activity, schoolName, 6));
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable, checked or not,
        // propagates unchanged; the RuntimeException return type only lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }
}
