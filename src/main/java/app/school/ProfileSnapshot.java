/*
 * Holds a labelled, fixed snapshot of values, items and attributes. The constructor copies each
 * argument into a new collection, so later changes to the caller's collections don't reach the
 * snapshot.
 */
package app.school;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProfileSnapshot {
    public final String label;
    public final LinkedHashMap values;
    public final ArrayList items;
    public final HashMap attributes;

    public ProfileSnapshot(String label, Map values, List items, Map attributes) {
        this.label = label;
        this.values = new LinkedHashMap<>(values);
        this.items = new ArrayList<>(items);
        this.attributes = new HashMap<>(attributes);
    }
}
