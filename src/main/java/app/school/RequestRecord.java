/*
 * Holds one request: a fixed JSON body and fixed id, seen and codes strings, plus status and note
 * that start empty and an updated time that starts at zero, all of which may change later.
 */
package app.school;

import org.json.JSONObject;

public final class RequestRecord {
    public final JSONObject body;
    public final String codes;
    public final int id;
    public String note;
    public final String seen;
    public String status;
    public long updated;

    public RequestRecord(JSONObject body, int id, String seen, String codes) {
        this.status = "";
        this.note = "";
        this.updated = 0;
        this.body = body;
        this.id = id;
        this.seen = seen;
        this.codes = codes;
    }
}
