/*
 * Mutable holder for two counters, a flag and two untyped lists, with no behaviour of its own.
 */
package app.school;

import java.util.ArrayList;

public final class ScoreBuffer {
    public int done;
    public int count;
    public boolean index;
    public final ArrayList items = new ArrayList<>();
    public final ArrayList results = new ArrayList<>();
}
