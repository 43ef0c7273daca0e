/*
 * Holds a map and a list together so that one value can carry both; the references are final, but
 * the collections themselves stay mutable.
 */
package app.school;

import java.util.List;
import java.util.Map;

// data records
public final class MapListPair {
    public final Map map;
    public final List list;

    public MapListPair(Map map, List list) {
        this.map = map;
        this.list = list;
    }
}
