/*
 * Runs one follow-up step on a list of items for one school, chosen by kind. Kind 0 shows a
 * labelled pick dialog, kind 1 exports the items as an xlsx sheet, kind 2 refreshes, and any other
 * kind asks to confirm a save.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public final class ExportTask2 implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final ArrayList items;
  public final String schoolId;

    @Override
    public void run() {
      switch (kind) {
      case 0:
      {
        activity.finishLoading();
        ArrayList<String> labels = new ArrayList<>();
        // Each item must be a String[] whose label sits at index 1; any other element throws
        // ClassCastException.
        for (Object row : items) labels.add(((String[]) row)[1]);
        // ChoiceConsumer gets the same items list, so the chosen index maps back to its row.
        activity.showSearchDialog("التبعية", labels, new ChoiceConsumer(activity, items, schoolId, 3));
        return;
      }
      case 1:
      {
        try {
          Pattern re = SpreadsheetWriter.pattern;
          LinkedHashMap<String, ArrayList> sheets = new LinkedHashMap<>();
          // A single sheet keyed by its title; the LinkedHashMap keeps sheet order for the writer.
          sheets.put("استمارة الاحصاء", items);
          byte[] data = SpreadsheetWriter.finishWorkbook(SpreadsheetWriter.buildWorkbook(sheets), "ministry", sheets);
          activity.handleExportResult(data, LicenseUtils.buildFileName("استمارة الاحصاء", activity.getSchoolDisplayName(schoolId), schoolId), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        } catch (Exception e) { activity.showErrorDialog(e); }
        return;
      }
      case 2:
      {
        activity.runSafely(new RefreshTask(activity, schoolId, items));
        return;
      }
      default:
      {
        activity.showSaveConfirmation(schoolId, items);
        return;
      }
      }
    }

  public ExportTask2(int kind, MainActivity activity, String schoolId, ArrayList items) {
    this.kind = kind;
    this.activity = activity;
    this.items = items;
    this.schoolId = schoolId;
  }

  public ExportTask2(MainActivity activity, String schoolId, ArrayList items) {
    // Fixes kind at 3, which falls through to the default branch, showSaveConfirmation.
    this.kind = 3;
    this.activity = activity;
    this.schoolId = schoolId;
    this.items = items;
  }

}
