/*
 * One column of the class register sheet: its heading, the key of the value it shows, its group
 * and slot on the sheet, its width in sheet units and whether it is shown.
 */
package app.school;

public final class ColumnSpec {
    public final String title;
    public final String key;
    public final int group;
    public final int slot;
    public final int width;
    public final boolean visible;

    public ColumnSpec(String title, String key, int group, int slot, int width, boolean visible) {
        this.title = title;
        this.key = key;
        this.group = group;
        this.slot = slot;
        this.width = width;
        this.visible = visible;
    }
}
