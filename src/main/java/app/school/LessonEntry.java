/*
 * Mutable holder for one row of the class register sheet: its code, name, title and lesson name,
 * its level, and the two numbers it is sorted by.
 */
package app.school;

public final class LessonEntry {
    public String code;
    public String name;
    public String title;
    public String lessonName;
    public int level;
    public int primary;
    public int secondary;

    // One key per lesson name within a level, so the same name in two levels counts twice.
    public String subjectKey() {
        return level + ":" + lessonName;
    }
}
