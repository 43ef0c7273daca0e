/*
 * Comparator whose kind picks the ordering. Kind 0 sorts RequestRecord by updated time, then
 * id. Any other kind sorts LessonEntry by primary, secondary, the number extracted from
 * code, then name.
 */
package app.school;

import java.util.Comparator;

public final class RecordComparator implements Comparator {
   public final int kind;

   @Override
   public int compare(Object first, Object second) {
      switch (this.kind) {
         case 0:
            RequestRecord a = (RequestRecord)first;
            RequestRecord b = (RequestRecord)second;
            // Long timestamps are compared rather than subtracted, so their difference is never
            // narrowed to int.
            if (a.updated != b.updated) {
               if (a.updated < b.updated) {
                  return -1;
               } else {
                  return 1;
               }
            } else {
               return a.id - b.id;
            }
         default:
            int leftPrimary;
            int rightPrimary;
            LessonEntry leftEntry = (LessonEntry)first;
            LessonEntry rightEntry = (LessonEntry)second;
            leftPrimary = leftEntry.primary;
            rightPrimary = rightEntry.primary;
            // The same two variables are reused for each later key, so the final subtraction
            // returns the difference of the first key that differs. For example, primary 2 and 2
            // with secondary 1 and 3 returns 1 - 3 = -2.
            if (leftPrimary == rightPrimary) {
               leftPrimary = leftEntry.secondary;
               rightPrimary = rightEntry.secondary;
               if (leftPrimary == rightPrimary) {
                  leftPrimary = LessonList.extractNumber(leftEntry.code);
                  rightPrimary = LessonList.extractNumber(rightEntry.code);
                  if (leftPrimary == rightPrimary) {
                     return leftEntry.name.compareTo(rightEntry.name);
                  }
               }
            }

            return leftPrimary - rightPrimary;
      }
   }

   public RecordComparator(int kind) {
      this.kind = kind;
   }
}
