/*
 * Immutable holder for a name, a code, a boxed Integer id, an int count and a JSON object, all set
 * once in the constructor.
 */
package app.school;

import org.json.JSONObject;

public final class PendingRecord {
    public final String name;
    public final String code;
    public final Integer id;
    public final int count;
    public final JSONObject json;

    public PendingRecord(String name, String code, Integer id, int count, JSONObject json) {
        this.name = name;
        this.code = code;
        this.id = id;
        this.count = count;
        this.json = json;
    }
}
