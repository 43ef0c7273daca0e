/*
 * Holds candidate objects in a raw list alongside paging and filter state, and extracts the items
 * still awaiting a result.
 */
package app.school;

public final class ItemCollector {
  /**
   * Raw list; getPendingItems casts each element to Candidate, so any other type throws
   * ClassCastException.
   */
  public final java.util.ArrayList items = new java.util.ArrayList();

  public boolean dirty;

  public int total;

  public java.lang.String filter = "";

  public int position;

  /** Returns the codes of all candidates that have no record yet. */
  public final java.util.ArrayList getPendingItems() {
    java.util.ArrayList out = new java.util.ArrayList();
    for (java.lang.Object o : items) {
      Candidate c = (Candidate) o;
      // Output keeps list order and repeats a code that appears in several pending candidates.
      if (c.record == null) out.add(c.code);
    }
    return out;
  }
}
