/*
 * Holds mutable state for one sheet. The constructor stores the label, rows, weights, enabled
 * flag, column count and row limit as final fields and starts all working state empty.
 */
package app.school;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class SheetModel {
   public int pageIndex;
   public final ArrayList items;
   public final ArrayList groups;
   public final HashSet selectedIds;
   public final HashSet expandedKeys;
   public final HashSet checkedKeys;
   public int anchorIndex;
   public int focusIndex;
   public boolean active;
   public int selectedIndex;
   public final LinkedHashMap rowsByKey;
   public int startIndex;
   public int endIndex;
   public int lastIndex;
   public final HashSet markedIds;
   public float[] scores;
   public float startWidth;
   public float endWidth;
   public final float margin;
   public boolean changed;
   public final ArrayList extras;
   public String caption;
   public final String label;
   public final ArrayList rows;
   public final float[] weights;
   public final boolean enabled;
   public final int columns;
   public final int maxRows;

   public SheetModel(String label, ArrayList rows, float[] weights, boolean enabled, int columns, int maxRows) {
      // pageIndex and the other index fields start at -1, which is outside any valid list
      // position. The sets and the row map start empty.
      this.pageIndex = -1;
      this.items = new ArrayList();
      this.groups = new ArrayList();
      this.selectedIds = new HashSet();
      this.expandedKeys = new HashSet();
      this.checkedKeys = new HashSet();
      this.anchorIndex = -1;
      this.focusIndex = -1;
      this.active = false;
      this.selectedIndex = -1;
      this.rowsByKey = new LinkedHashMap();
      this.startIndex = -1;
      this.endIndex = -1;
      this.lastIndex = -1;
      this.markedIds = new HashSet();
      // scores and caption stay null until assigned. The two widths and the margin start at fixed
      // values, and only margin is final.
      this.scores = null;
      this.startWidth = 42.5F;
      this.endWidth = 79.4F;
      this.margin = 12.5F;
      this.changed = false;
      this.extras = new ArrayList();
      this.caption = null;
      this.label = label;
      // rows and weights are stored as given, not copied, so changes the caller makes to them show
      // up here.
      this.rows = rows;
      this.weights = weights;
      this.enabled = enabled;
      this.columns = columns;
      this.maxRows = maxRows;
   }
}
