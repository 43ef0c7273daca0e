/*
 * Mutable state holder with an item list, two page counters, a history list and a cursor string.
 */
package app.school;

import java.util.ArrayList;

public final class Pager {
    public final ArrayList items = new ArrayList();
    public int pageIndex, pageCount;
    public final ArrayList history = new ArrayList();
    public String cursor = "";
}
