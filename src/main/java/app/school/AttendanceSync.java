/*
 * Builds the confirmation step for sending one school's absence values for a week, and the review
 * step for importing those values from a spreadsheet. run() first checks that the activity still
 * shows the same school and the same ValidationResult object. It then validates each selected student's
 * value, counts totals per grade and class, deep-copies the roster and opens a dialog whose
 * positive button hands the copy and the chosen values to an UploadConfirmListener. read(byte[])
 * checks the spreadsheet's first two rows against the expected rows, collects only the cells that
 * differ from the roster, and opens a dialog that passes them to an ImportConfirmListener. Both
 * methods read shared state from the MainActivity, report every problem by throwing, and pass
 * failures on unchecked through rethrow.
 */
package app.school;

import android.app.AlertDialog;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * All state lives in final fields set by a constructor, and neither callback reassigns them.
 */
public final class AttendanceSync implements BytesConsumer, ResultCallback {
   public final MainActivity activity;
   /**
    * Used only as an argument, to LicenseUtils.headerRow when checking an import and to both
    * confirmation listeners.
    */
   public final Map absenceFlags;
   /**
    * run() compares this with activity.currentRoster by reference, so an equal but different
    * ValidationResult counts as a changed screen; its entries supply all values and counts.
    */
   public final ValidationResult book;
   public final String schoolName;
   public final int term;
   /**
    * When true, run() skips the login check, passes a null CachedBatch and picks the preview title,
    * button and note; read() also feeds it into the expected header row.
    */
   public final boolean preview;
   public final int variant;
   /**
    * With schoolName it forms the key into activity.maxAbsenceDays; for example, school S and week
    * 3 give the key "S/3".
    */
   public final int week;

   /**
    * Both constructors set the same eight fields and differ only in parameter order.
    */
   public AttendanceSync(MainActivity activity, String schoolName, Map absenceFlags, int week, ValidationResult book, int term, int variant, boolean preview) {
      this.activity = activity;
      this.schoolName = schoolName;
      this.absenceFlags = absenceFlags;
      this.week = week;
      this.book = book;
      this.term = term;
      this.variant = variant;
      this.preview = preview;
   }

   public AttendanceSync(MainActivity activity, String schoolName, Map absenceFlags, int week, boolean preview, ValidationResult book, int term, int variant) {
      this.activity = activity;
      this.schoolName = schoolName;
      this.absenceFlags = absenceFlags;
      this.week = week;
      this.preview = preview;
      this.book = book;
      this.term = term;
      this.variant = variant;
   }

   // Validates the selected students and shows the confirmation dialog for the upload.
   @Override
   public void run() {
      try {
         String[] stringTable = MainActivity.stringTable;
         // Any mismatch goes to the else branch at the end, which throws before anything else is
         // read; the busy check runs only once the screen is confirmed current.
         if (activity.isSchoolOpen(schoolName) && schoolName.equals(activity.currentSchool) && activity.currentRoster == this.book) {
            if (activity.busy) {
               throw new Exception("\u0627\u0633\u062a\u0646\u0649 \u0627\u0646\u062a\u0647\u0627\u0621 \u0627\u0644\u0639\u0645\u0644\u064a\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629");
            }

            ArrayList entries = this.book.items;
            Set selectedCodes = activity.selectedCodes;
            Map editedAbsences = activity.absenceDays;
            // Per-week limit on absence days, looked up by "school/week" and defaulting to 7 when
            // the map has no entry for that key.
            int maxDays = activity.maxAbsenceDays.getOrDefault(schoolName + "/" + this.week, 7).intValue();
            Map byCode = LicenseUtils.indexByCode(entries);
            // Every selected code must belong to the current roster; an empty selection passes
            // here and is rejected after the loop instead.
            if (!byCode.keySet().containsAll(selectedCodes)) {
               throw new Exception("\u0627\u0644\u062a\u062d\u062f\u064a\u062f \u0644\u0627 \u064a\u0637\u0627\u0628\u0642 \u0627\u0644\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629");
            }

            Map values = new LinkedHashMap();
            Iterator entryIterator = entries.iterator();

            String value;
            // Walks the roster in its own order, so the values map follows roster order rather
            // than selection order.
            while(entryIterator.hasNext()) {
               PendingRequest entry = (PendingRequest)entryIterator.next();
               StudentInfo student = entry.session;
               String code = student.code;
               if (selectedCodes.contains(code)) {
                  // An edited value wins over the stored absence even when both are the same; a
                  // stored null becomes an empty string so that it fails the blank check below.
                  if (editedAbsences.containsKey(code)) {
                     value = (String)editedAbsences.get(code);
                  } else {
                     Integer absence = entry.attempts;
                     if (absence == null) {
                        value = "";
                     } else {
                        value = entry.attempts + "";
                     }
                  }

                  // A selected student with a null or blank value stops the whole run, and no
                  // partial list is kept.
                  if (value == null || value.trim().isEmpty()) {
                     throw new Exception("\u062a\u0644\u0645\u064a\u0630 \u0645\u062d\u062f\u062f \u0628\u0644\u0627 \u0642\u064a\u0645\u0629 \u063a\u064a\u0627\u0628. \u0627\u0643\u062a\u0628 \u0642\u064a\u0645\u0629 \u0623\u0648 \u0623\u0644\u063a \u062a\u062d\u062f\u064a\u062f\u0647\u061b \u0644\u0645 \u064a\u0628\u062f\u0623 \u0627\u0644\u0631\u0641\u0639");
                  }

                  // The value is checked against the week's limit first; the student must also be
                  // verified, have a class number of at least 1 and have a source object.
                  LicenseUtils.checkAbsence(value, maxDays);
                  if (!entry.done || entry.retryIndex < 1 || entry.payload == null) {
                     throw new Exception("\u0628\u064a\u0627\u0646\u0627\u062a \u062a\u0644\u0645\u064a\u0630 \u0645\u062d\u062f\u062f \u063a\u064a\u0631 \u0645\u062a\u062d\u0642\u0642\u0629. \u0623\u0639\u062f \u0627\u0644\u0642\u0631\u0627\u0621\u0629");
                  }

                  // Stored trimmed, so " 2 " is kept as "2".
                  values.put(code, value.trim());
               }
            }

            // This copy is the map handed to the confirmation listener.
            Map selectedValues = new LinkedHashMap(values);
            if (selectedValues.isEmpty()) {
               throw new Exception("\u062d\u062f\u062f \u0627\u0644\u062a\u0644\u0627\u0645\u064a\u0630 \u0627\u0644\u0645\u0637\u0644\u0648\u0628 \u0625\u0631\u0633\u0627\u0644\u0647\u0645 \u0623\u0648\u0644\u064b\u0627");
            }

            // Login is required only for a real send; a preview proceeds without it and without a
            // CachedBatch.
            if (!preview && !activity.isLoggedIn(schoolName)) {
               throw new Exception("\u0627\u0644\u062f\u062e\u0648\u0644 \u0644\u0644\u0645\u062f\u0631\u0633\u0629 \u0645\u0637\u0644\u0648\u0628. \u0627\u0644\u062a\u0639\u062f\u064a\u0644\u0627\u062a \u0644\u0645 \u062a\u064f\u0631\u0633\u0644");
            }

            CachedBatch classGroup;
            if (preview) {
               classGroup = null;
            } else {
               classGroup = activity.classGroupFor(schoolName);
            }

            // The operation id is read when the dialog is built, and the listener receives that
            // value rather than any later one.
            int operationId = activity.operationId;
            ValidationResult snapshot = new ValidationResult();
            StringBuilder message = new StringBuilder("\u0627\u0644\u0645\u062f\u0631\u0633\u0629 ");
            message.append(schoolName);
            message.append(" \u2022 \u0627\u0644\u0623\u0633\u0628\u0648\u0639 ");
            message.append(this.week);
            message.append("\n");
            Set selectedKeys = selectedValues.keySet();
            Map summaries = new LinkedHashMap();
            new LinkedHashSet();
            Iterator summaryIterator = entries.iterator();

            // Counts every roster entry per grade and class key, and how many of those entries are
            // selected; for example, a class of 30 with 4 selected gives total 30 and selected 4.
            while(summaryIterator.hasNext()) {
               PendingRequest entry = (PendingRequest)summaryIterator.next();
               // computeIfAbsent creates the ClassSummary through RecordFactory only the first
               // time a key appears; after that, grade and class number are rewritten with the
               // same values for each entry.
               ClassSummary summary = (ClassSummary)summaries.computeIfAbsent(entry.token + " \u2022 \u0641\u0635\u0644 " + entry.retryIndex, new RecordFactory(0));
               summary.grade = entry.token;
               summary.classNumber = entry.retryIndex;
               summary.total += 1;
               if (selectedKeys.contains(entry.session.code)) {
                  summary.selected += 1;
               }
            }

            boolean incomplete;
            // Any error or warning recorded on the roster selects the first heading text instead
            // of the second.
            if (this.book.errors > 0 || this.book.warnings > 0) {
               incomplete = true;
            } else {
               incomplete = false;
            }

            String heading;
            if (incomplete) {
               heading = "\u0627\u0644\u0625\u062c\u0645\u0627\u0644\u064a \u0627\u0644\u0645\u0642\u0631\u0648\u0621 \u0641\u0642\u0637\u060c \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0646\u0637\u0627\u0642 \u063a\u064a\u0631 \u0645\u0643\u062a\u0645\u0644\u0629\n";
            } else {
               heading = "\u0625\u062c\u0645\u0627\u0644\u064a \u0627\u0644\u0646\u0637\u0627\u0642 \u0627\u0644\u0645\u062e\u062a\u0627\u0631\n";
            }

            StringBuilder totals = new StringBuilder(heading);
            int selectedTotal = 0;
            Iterator totalsIterator = summaries.entrySet().iterator();

            // Only classes with at least one selected student get a line, in the order their keys
            // were first seen; selectedTotal adds up those selected counts.
            while(totalsIterator.hasNext()) {
               Map.Entry summaryEntry = (Map.Entry)totalsIterator.next();
               ClassSummary summary = (ClassSummary)summaryEntry.getValue();
               if (summary.selected != 0) {
                  selectedTotal += summary.selected;
                  totals.append((String)summaryEntry.getKey());
                  totals.append(": \u0625\u062c\u0645\u0627\u0644\u064a ");
                  totals.append(summary.total);
                  totals.append("\u060c \u0645\u062d\u062f\u062f ");
                  totals.append(summary.selected);
                  totals.append("\n");
               }
            }

            // The totals block ends with the summed selected count, and the fixed notes below
            // follow in this order.
            message.append(totals.append("\u0627\u0644\u0645\u062d\u062f\u062f \u0639\u0628\u0631 \u0643\u0644 \u0627\u0644\u0635\u0641\u062d\u0627\u062a: ").append(selectedTotal).toString());
            StringBuilder sendNote = new StringBuilder("\n\u0643\u0644 \u0645\u062d\u062f\u062f \u064a\u064f\u0631\u0633\u0644 \u062d\u062a\u0649 \u0644\u0648 \u0645\u0637\u0627\u0628\u0642 \u0644\u0644\u0642\u064a\u0645\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629. \u063a\u064a\u0631 \u0627\u0644\u0645\u062d\u062f\u062f \u0644\u0627 \u064a\u064f\u0631\u0633\u0644.");
            StringBuilder withSendNote = message.append(sendNote);
            withSendNote.append("\n\u0627\u0644\u0623\u0631\u0642\u0627\u0645 \u0623\u064a\u0627\u0645 \u063a\u064a\u0627\u0628 \u0641\u064a \u0627\u0644\u0623\u0633\u0628\u0648\u0639. \u0635\u0641\u0631 \u064a\u0639\u0646\u064a \u0635\u0641\u0631 \u063a\u064a\u0627\u0628.");
            StringBuilder compareNote = new StringBuilder("\n\u0645\u0641\u064a\u0634 \u0639\u0631\u0636 \u0645\u0642\u0627\u0631\u0646\u0629 \u0627\u0644\u0642\u062f\u064a\u0645 \u0648\u0627\u0644\u062c\u062f\u064a\u062f.");
            StringBuilder text = message.append(compareNote);

            // Deep copy of the roster so the upload works on a stable snapshot.
            for(Iterator copyIterator = entries.iterator(); copyIterator.hasNext(); ) {
               PendingRequest entry = (PendingRequest)copyIterator.next();
               StudentInfo student = entry.session;
               String stage = entry.schoolId;
               String grade = entry.token;
               // The copy shares the same StudentInfo object, while absence, class number and the
               // verified flag are copied as field values.
               PendingRequest copy = new PendingRequest(student, stage, grade);
               copy.attempts = entry.attempts;
               copy.retryIndex = entry.retryIndex;
               copy.done = entry.done;
               JSONObject source;
               // The source is rebuilt by re-parsing its text, so later changes to the live
               // JSONObject do not reach the snapshot; a parse failure throws and reaches the
               // catch below.
               if (entry.payload == null) {
                  source = null;
               } else {
                  source = new JSONObject(entry.payload.toString());
               }

               copy.payload = source;
               // The snapshot keeps every roster entry, selected or not, next to the separate
               // selectedValues map.
               snapshot.items.add(copy);
            }

            if (this.preview) {
               text.append("\n\u062a\u062c\u0631\u0628\u0629 \u0639\u0631\u0636 \u0641\u0642\u0637. \u0645\u0641\u064a\u0634 \u062d\u0641\u0638 \u0623\u0648 \u0625\u0631\u0633\u0627\u0644 \u0644\u0644\u0648\u0632\u0627\u0631\u0629.");
            } else {
               text.append("\n\u0647\u0646\u0631\u0627\u062c\u0639 \u0627\u0644\u0645\u0635\u062f\u0631 \u0627\u0644\u062d\u0627\u0644\u064a \u0642\u0628\u0644 \u0625\u0631\u0633\u0627\u0644 \u0643\u0644 \u0641\u0635\u0644\u060c \u062b\u0645 \u0646\u062a\u062d\u0642\u0642 \u0628\u0642\u0631\u0627\u0621\u0629 \u0628\u0639\u062f \u0627\u0644\u0625\u0631\u0633\u0627\u0644. \u0639\u0646\u062f \u0627\u0644\u0641\u0634\u0644 \u0627\u0644\u0646\u062a\u064a\u062c\u0629 \u063a\u064a\u0631 \u0645\u062a\u062d\u0642\u0642\u0629\u060c \u0628\u0644\u0627 \u0625\u0639\u0627\u062f\u0629 \u062a\u0644\u0642\u0627\u0626\u064a\u0629. \u0645\u0645\u0643\u0646 \u0628\u0639\u0636 \u0627\u0644\u0641\u0635\u0648\u0644 \u062a\u062a\u0623\u0643\u062f \u0642\u0628\u0644 \u062a\u0648\u0642\u0641 \u0627\u0644\u0628\u0627\u0642\u064a. \u0631\u0627\u062c\u0639 \u0633\u062c\u0644\u0643 \u0627\u0644\u0641\u0639\u0644\u064a \u0642\u0628\u0644 \u0627\u0644\u0645\u0648\u0627\u0641\u0642\u0629.");
            }

            // The text sits in a TextView inside a ScrollView so it can scroll when long.
            TextView textView = new TextView(activity);
            textView.setText(text);
            textView.setTextColor(activity.textColor);
            textView.setBackgroundColor(Color.WHITE);
            textView.setTextSize(15.0F);
            textView.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(textView);
            // A null listener on the negative button means that button only closes the dialog.
            AlertDialog.Builder dialog = (new AlertDialog.Builder(activity)).setTitle(this.preview ? "\u0645\u0632\u0627\u0645\u0646\u0629 \u0648\u0647\u0645\u064a\u0629 \u0641\u0642\u0637" : "\u0645\u0632\u0627\u0645\u0646\u0629 \u0627\u0644\u063a\u064a\u0627\u0628 \u0648\u0631\u0641\u0639\u0647 \u0639\u0644\u0649 \u0627\u0644\u0645\u0648\u0642\u0639").setView(scrollView).setNegativeButton("\u0625\u0644\u063a\u0627\u0621", (OnClickListener)null);
            String positiveLabel;
            if (this.preview) {
               positiveLabel = "\u0641\u0647\u0645\u062a\u060c \u0628\u062f\u0648\u0646 \u0625\u0631\u0633\u0627\u0644";
            } else {
               positiveLabel = "\u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u062a\u0639\u062f\u064a\u0644\u0627\u062a \u0645\u0631\u0629 \u0648\u0627\u062d\u062f\u0629";
            }

            // run() itself sends nothing; the listener gets the snapshot, the selected values, the
            // captured operation id and the request fields.
            dialog.setPositiveButton(positiveLabel, new UploadConfirmListener(activity, preview, operationId, this.book, schoolName, classGroup, this.week, snapshot, (LinkedHashMap) selectedValues, this.absenceFlags, this.term, this.variant)).show();
         } else {
            throw new Exception("\u0634\u0627\u0634\u0629 \u0627\u0644\u063a\u064a\u0627\u0628 \u0627\u062a\u063a\u064a\u0631\u062a. \u0631\u0627\u062c\u0639 \u0627\u0644\u0645\u062f\u0631\u0633\u0629 \u0648\u0627\u0644\u0623\u0633\u0628\u0648\u0639 \u0645\u0646 \u062c\u062f\u064a\u062f");
         }
      } catch (Throwable thrown) {
         // Every exception thrown above leaves run() as its original type through rethrow,
         // including checked ones such as a JSON parsing error.
         throw rethrow(thrown);
      }
   }

   // Reads an imported spreadsheet and offers to fill in only the values that changed.
   @Override
   public void read(byte[] bytes) {
      try {
         String[] stringTable = MainActivity.stringTable;
         ArrayList entries = book.items;
         Map maxAbsenceDays = activity.maxAbsenceDays;
         // Same per-week limit lookup as in run(), with 7 days when no entry exists.
         int maxDays = ((Integer)maxAbsenceDays.getOrDefault(schoolName + "/" + week, 7)).intValue();
         ArrayList rows = SpreadsheetWriter.readRows(bytes);
         // Three rows are the minimum: the header row, the column row and one data row; fewer rows
         // throw the same message as a header mismatch.
         if (rows.size() < 3) {
            throw new Exception("\u0645\u0644\u0641 \u0627\u0644\u063a\u064a\u0627\u0628 \u0644\u064a\u0633 \u0644\u0646\u0641\u0633 \u0627\u0644\u0645\u062f\u0631\u0633\u0629 \u0648\u0627\u0644\u0635\u0641\u0648\u0641 \u0648\u0627\u0644\u0623\u0633\u0628\u0648\u0639 \u0648\u0648\u0636\u0639 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a");
         }

         // List equality compares cell by cell, so the first row must exactly match the header
         // built from this school, flags, week and preview mode.
         if (!((List)rows.get(0)).equals(LicenseUtils.headerRow(schoolName, this.absenceFlags, week, this.preview))) {
            throw new Exception("\u0645\u0644\u0641 \u0627\u0644\u063a\u064a\u0627\u0628 \u0644\u064a\u0633 \u0644\u0646\u0641\u0633 \u0627\u0644\u0645\u062f\u0631\u0633\u0629 \u0648\u0627\u0644\u0635\u0641\u0648\u0641 \u0648\u0627\u0644\u0623\u0633\u0628\u0648\u0639 \u0648\u0648\u0636\u0639 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a");
         }

         // The second row must hold exactly these four column titles in this order; data is then
         // taken from the second and fourth columns.
         if (!((List)rows.get(1)).equals(Arrays.asList(new String[]{"\u0645\u0633\u0644\u0633\u0644", "\u0643\u0648\u062f \u0627\u0644\u062a\u0644\u0645\u064a\u0630", "\u0627\u0633\u0645 \u0627\u0644\u062a\u0644\u0645\u064a\u0630", "\u0639\u062f\u062f \u0623\u064a\u0627\u0645 \u0627\u0644\u063a\u064a\u0627\u0628"}))) {
            throw new Exception("\u0623\u0639\u0645\u062f\u0629 \u0645\u0644\u0641 \u0627\u0644\u063a\u064a\u0627\u0628 \u0644\u0627 \u062a\u0637\u0627\u0628\u0642 \u0627\u0644\u0646\u0645\u0648\u0630\u062c");
         }

         Map byCode = LicenseUtils.indexByCode(entries);
         Map changes = new LinkedHashMap();
         Set seenCodes = new HashSet();

         int rowIndex;
         // Data rows start at index 2; a row too short to reach a column yields an empty cell
         // there instead of failing.
         for(rowIndex = 2; rowIndex < rows.size(); ++rowIndex) {
            List row = (List)rows.get(rowIndex);
            String cell;
            if (1 < row.size()) {
               cell = (String)row.get(1);
            } else {
               cell = "";
            }

            String code = cell.trim();
            if (3 < row.size()) {
               cell = (String)row.get(3);
            } else {
               cell = "";
            }

            cell = cell.trim();
            // Rows where both the code and the value are blank are skipped; a row with only a
            // value has an empty code and fails the lookup below unless the index holds an empty
            // code.
            if (!code.isEmpty() || !cell.isEmpty()) {
               // seenCodes.add returns false for a code already seen, so a student listed twice
               // fails even when the first row had no value.
               if (!byCode.containsKey(code) || !seenCodes.add(code)) {
                  throw new Exception("\u0643\u0648\u062f \u062a\u0644\u0645\u064a\u0630 \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f \u0623\u0648 \u0645\u0643\u0631\u0631 \u0641\u064a \u0627\u0644\u0645\u0644\u0641");
               }

               // A row with a code but no value marks the code as seen and leaves that student
               // unchanged.
               if (!cell.isEmpty()) {
                  LicenseUtils.checkAbsence(cell, maxDays);
                  PendingRequest entry = (PendingRequest)byCode.get(code);
                  if (!entry.done || entry.retryIndex < 1 || entry.payload == null) {
                     throw new Exception("\u0642\u0631\u0627\u0621\u0629 \u063a\u064a\u0627\u0628 \u0627\u0644\u062a\u0644\u0645\u064a\u0630 \u063a\u064a\u0631 \u0645\u062a\u062d\u0642\u0642\u0629\u061b \u0623\u0639\u062f \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0641\u0635\u0644 \u0642\u0628\u0644 \u0627\u0644\u062a\u0639\u062f\u064a\u0644");
                  }

                  // The stored Integer is unboxed and compared numerically; for example, stored 2
                  // with cell "02" is no change, while cell "3" records "3". A cell that
                  // Integer.parseInt cannot read throws.
                  if (entry.attempts == null || entry.attempts != Integer.parseInt(cell)) {
                     changes.put(code, cell);
                  }
               }
            }
         }

         // The dialog opens even when there are no changes, and its title shows the change count.
         AlertDialog.Builder dialog = (new AlertDialog.Builder(activity)).setTitle("\u0645\u0631\u0627\u062c\u0639\u0629 " + changes.size() + " \u062a\u063a\u064a\u064a\u0631 \u0645\u0646 Excel").setMessage("\u0647\u0646\u0639\u0628\u0651\u064a \u0627\u0644\u062a\u063a\u064a\u064a\u0631\u0627\u062a \u062f\u064a \u0641\u0642\u0637 \u0648\u0646\u062d\u062f\u062f \u0623\u0635\u062d\u0627\u0628\u0647\u0627 \u0644\u0644\u0645\u0631\u0627\u062c\u0639\u0629. \u0628\u0627\u0642\u064a \u0627\u0644\u062a\u0644\u0627\u0645\u064a\u0630 \u064a\u0641\u0636\u0644\u0648\u0627 \u0632\u064a \u0645\u0627 \u0647\u0645. \u0645\u0641\u064a\u0634 \u0625\u0631\u0633\u0627\u0644 \u0645\u0646 \u0627\u0644\u0627\u0633\u062a\u064a\u0631\u0627\u062f.").setNegativeButton("\u0625\u0644\u063a\u0627\u0621", (OnClickListener)null);
         // The positive button passes the changed codes and values, in file order, to
         // ImportConfirmListener; read() itself never modifies the roster.
         dialog.setPositiveButton("\u062a\u0639\u0628\u0626\u0629 \u0627\u0644\u062a\u063a\u064a\u064a\u0631\u0627\u062a \u0641\u0642\u0637", new ImportConfirmListener(activity, changes, schoolName, this.absenceFlags, week, book, this.term, this.variant, this.preview)).show();
      } catch (Throwable thrown) {
         // Same unchecked rethrow as in run(), so each validation failure leaves read() with its
         // original exception type.
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable unchecked.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
