/*
 * Read-only holder for a named sync item with its type, value, extras and JSON payload. The extras
 * are a read-only view of the LinkedHashMap passed in, so they keep its insertion order and
 * reflect later changes made through that map.
 */
package app.school;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SyncPayload {

    public final String name;

    public final String type;

    public final String value;

    public final Map extras;

    public final JSONObject payload;

    public SyncPayload(String name, String type, String value, LinkedHashMap extras, JSONObject payload) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.extras = Collections.unmodifiableMap(extras);
        this.payload = payload;
    }

}
