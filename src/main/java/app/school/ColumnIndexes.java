/*
 * Holds five column positions, for the code, name, father, gFather and family columns, each set
 * once when constructed.
 */
package app.school;

public final class ColumnIndexes {
    public final int codeColumn;
    public final int nameColumn;
    public final int fatherColumn;
    public final int gFatherColumn;
    public final int familyColumn;

    public ColumnIndexes(int codeColumn, int nameColumn, int fatherColumn, int gFatherColumn, int familyColumn) {
        this.codeColumn = codeColumn;
        this.nameColumn = nameColumn;
        this.fatherColumn = fatherColumn;
        this.gFatherColumn = gFatherColumn;
        this.familyColumn = familyColumn;
    }
}
