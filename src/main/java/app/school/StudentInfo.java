/*
 * Mutable holder for one student of a class's week: the site's id, the student code and the full
 * name.
 */
package app.school;

public final class StudentInfo {
    public String id;
    public String code;
    public String name;
}
