/*
 * Runnable that applies one sheet or filter choice to SheetActivity and then marks which area
 * changed. Kind 0 and the default kind write value into settings.selectedColumns at index and
 * clear that index's section name. Kind 0 then refreshes the sheet, while the default kind
 * reapplies the paper settings. Kind 1 toggles a filter key instead.
 */
package app.school;

import com.amintech.demo.SheetActivity;

import java.util.AbstractCollection;

public final class SheetAction implements Runnable {
   public final int kind;
   public final int index;
   public final int value;
   public final SheetActivity activity;

   @Override
   public void run() {
      switch (this.kind) {
         case 0:
            {
               SheetSettings settings = activity.settings;
               int[] selectedColumns = settings.selectedColumns;
               int columnIndex = this.index;
               int selectedValue = this.value;
               selectedColumns[columnIndex] = selectedValue;
               // The section name at the same index is cleared whenever the column choice changes;
               // index must be valid for both arrays.
               settings.sectionNames[columnIndex] = "";
               activity.refreshSheet();
               String label = "sheet";
               activity.markDirty(label);
               break;
            }
         case 1:
            {
               // The key joins index and value, so index 2 with value 5 becomes 2:5. Running the
               // same action again removes that key.
               String key = this.index + ":" + this.value;
               AbstractCollection activeFilters = activity.activeFilters;
               if (activeFilters.contains(key)) {
                  activeFilters.remove(key);
               } else {
                  activeFilters.add(key);
               }

               // The list is rebuilt after the set changes, so it reflects the new filters.
               activity.rebuildList();
               String label = "filter";
               activity.markDirty(label);
               break;
            }
         default:
            {
               SheetSettings settings = activity.settings;
               int[] selectedColumns = settings.selectedColumns;
               int columnIndex = this.index;
               int selectedValue = this.value;
               selectedColumns[columnIndex] = selectedValue;
               settings.sectionNames[columnIndex] = "";
               // Unlike kind 0, this branch reapplies paper settings rather than refreshing the
               // sheet.
               JsonUtils.applyPaperSettings(activity, settings);
               String label = "paper";
               activity.markDirty(label);
               break;
            }
      }

   }

   public SheetAction(SheetActivity sheetActivity, int columnIndex, int selectedValue, int kind) {
      this.kind = kind;
      this.activity = sheetActivity;
      this.index = columnIndex;
      this.value = selectedValue;
   }
}
