/*
 * Holds editable school details and a raw list of LessonEntry objects. Counts, sorted distinct
 * values and a filtered, sorted lesson list are recomputed from that list on every call.
 * extractNumber is a separate helper that joins every digit in a string after converting the
 * digits to ASCII.
 */
package app.school;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

// School settings with the entries listed for the school, plus counts, sorted
// breakdowns and a filtered search over those entries.
public final class LessonList {
    public String schoolName = "";
    public String address = "";
    public String phone = "";
    public String academicYear = "2026/2027";
    public String syncLabel = "مزامنة المدرسة";
    public String notes = "";
    /**
     * Raw list: every element must be a LessonEntry, since each method below casts it and would
     * throw ClassCastException otherwise.
     */
    public final ArrayList lessons = new ArrayList();
    /**
     * Duplicates collapse in the set, so levels 1, 1, 2 count as 2.
     */
    public int countLevels() { Set levels = new LinkedHashSet(); for (Object lesson : lessons) levels.add(((LessonEntry) lesson).level); return levels.size(); }
    public int countSubjects() { Set subjects = new LinkedHashSet(); for (Object lesson : lessons) subjects.add(((LessonEntry) lesson).subjectKey()); return subjects.size(); }
    /**
     * Distinct levels sorted ascending; e.g. levels 3, 1, 3 give [1, 3].
     */
    public ArrayList sortedLevels() { Set set = new LinkedHashSet(); for (Object lesson : lessons) set.add(((LessonEntry) lesson).level); ArrayList list = new ArrayList(set); Collections.sort(list); return list; }
    /**
     * Distinct lesson names for one level, in natural string order.
     */
    public ArrayList lessonsForLevel(int level) { Set set = new LinkedHashSet(); for (Object lesson : lessons) { LessonEntry entry = (LessonEntry) lesson; if (entry.level == level) set.add(entry.lessonName); } ArrayList list = new ArrayList(set); Collections.sort(list); return list; }
    /**
     * A null or empty subject filter keeps every subject, and an empty normalized search keeps
     * every entry. Otherwise the search must appear in the normalized title or in the code with
     * ASCII digits. Results are sorted with RecordComparator(1).
     */
    public ArrayList filterLessons(LinkedHashSet subjectFilter, String search) { String needle = ArabicDateUtils.normalizeArabic(search); ArrayList result = new ArrayList(); for (Object lesson : lessons) { LessonEntry entry = (LessonEntry) lesson; if (subjectFilter != null && !subjectFilter.isEmpty() && !subjectFilter.contains(entry.subjectKey())) continue; if (!needle.isEmpty() && !ArabicDateUtils.normalizeArabic(entry.title).contains(needle) && !ArabicDateUtils.toAsciiDigits(entry.code).contains(needle)) continue; result.add(entry); } Collections.sort(result, new RecordComparator(1)); return result; }
    // Reads all digits of the text as one number; 99999 when there are none.
    public static int extractNumber(String text) { String normalized = ArabicDateUtils.toAsciiDigits(text); int value = 0; boolean found = false; for (int index = 0; index < normalized.length(); index++) { char letter = normalized.charAt(index); if (letter >= '0' && letter <= '9') { value = value * 10 + (letter - '0'); found = true; } } return found ? value : 99999; }
}
