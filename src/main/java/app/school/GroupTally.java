/*
 * Counts roster entries per grade-and-classroom group, and how many of them are in a set of
 * selected student ids. The constructor creates one ClassSummary per group in first-seen order and
 * fills total and selected. tallyMatches then adds matched counts and records matched ids.
 */
package app.school;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GroupTally {
   public final LinkedHashMap groupsByKey = new LinkedHashMap();
   public final LinkedHashSet matchedIds = new LinkedHashSet();
   public int matchedCount;
   public boolean ready;

   public GroupTally(ValidationResult roster, Set selectedIds) {
      ArrayList entries = roster.items;
      int i = 0;
      int size = entries.size();

      while (i < size) {
         PendingRequest entry = (PendingRequest)entries.get(i);
         i++;
         // Grade and classroom are joined into one key, so entries with the same pair share one
         // summary. A student listed twice is counted twice.
         String key = entry.token + " \u2022 فصل " + entry.retryIndex;
         ClassSummary summary = (ClassSummary)this.groupsByKey.computeIfAbsent(key, new RecordFactory(0));
         summary.grade = entry.token;
         summary.classNumber = entry.retryIndex;
         summary.total++;
         if (selectedIds.contains(entry.session.id)) {
            summary.selected++;
         }
      }

   }

   public final void tallyMatches(ValidationResult roster, Set selectedIds) {
      ArrayList entries = roster.items;
      int i = 0;
      int size = entries.size();

      while (i < size) {
         PendingRequest entry = (PendingRequest)entries.get(i);
         i++;
         if (selectedIds.contains(entry.session.id)) {
            String key = entry.token + " \u2022 فصل " + entry.retryIndex;
            // This looks up a summary rather than creating one, so it relies on the constructor
            // having run over the same roster.
            ClassSummary summary = (ClassSummary)this.groupsByKey.get(key);
            summary.matched++;
            this.matchedIds.add(entry.session.id);
         }
      }

   }
}
