/*
 * Holds one request for a school within a session: the session, school id and token are fixed,
 * while the retry, attempt, payload and done fields change as the request proceeds.
 */
package app.school;

import org.json.JSONObject;

public final class PendingRequest {
    public final StudentInfo session;
    public final String schoolId;
    public final String token;
    public int retryIndex = -1;
    public Integer attempts;
    public JSONObject payload;
    public boolean done;

    public PendingRequest(StudentInfo session, String schoolId, String token) {
        this.session = session;
        this.schoolId = schoolId;
        this.token = token;
    }
}
