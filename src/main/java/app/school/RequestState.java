/*
 * Immutable holder that ties a label and a slot number to their owning SchoolApiClient and to a
 * counter.
 */
package app.school;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestState {
   public final SchoolApiClient owner;
   public final String label;
   public final int slot;
   public final AtomicInteger counter;

   public RequestState(SchoolApiClient owner, String label, int slot, AtomicInteger counter) {
      this.owner = owner;
      this.label = label;
      this.slot = slot;
      // The counter is passed in rather than created, so states built with the same AtomicInteger
      // share one count.
      this.counter = counter;
   }
}
