/*
 * Mutable tally of one grade-and-class group: its label and detail, and how many students it holds,
 * how many of them are selected and how many were matched.
 */
package app.school;

public final class ClassSummary {
    public String label;
    public String detail;
    public String grade;
    public int classNumber;
    public int total;
    public int selected;
    public int matched;
}
