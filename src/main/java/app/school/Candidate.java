/*
 * One number of a batch lookup: the code looked up, the status label shown for it and the record
 * found, or null when none was verified.
 */
package app.school;

import org.json.JSONObject;

public final class Candidate {
    public final String code;
    public final String label;
    public final JSONObject record;

    public Candidate(String code, String label, JSONObject record) {
        this.code = code;
        this.label = label;
        this.record = record;
    }
}
