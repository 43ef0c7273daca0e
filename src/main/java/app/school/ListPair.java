package app.school;

import java.util.ArrayList;

/**
 * Pairs two ArrayLists under final references so that they can be passed or returned together.
 */
public final class ListPair {
    public final ArrayList first;
    public final ArrayList second;

    public ListPair(ArrayList first, ArrayList second) {
        this.first = first;
        this.second = second;
    }
}
