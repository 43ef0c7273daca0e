/*
 * Pairs a key with a student JSON object and caches its studentCode as a string. Construction
 * throws JSONException if studentCode is absent.
 */
package app.school;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyedStudent {

    public final String key;

    public final JSONObject json;

    public final String studentCode;

    public KeyedStudent(String key, JSONObject json) throws JSONException {
        this.key = key;
        this.json = json;
        this.studentCode = String.valueOf(json.get("studentCode"));
    }

}
