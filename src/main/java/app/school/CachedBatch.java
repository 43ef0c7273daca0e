/*
 * Holds one cached batch: key, school, stage and raw payload, plus its creation time and a value
 * derived from the payload. All fields are fixed at construction except cachedJson, which stays
 * null until something assigns it.
 */
package app.school;

import org.json.JSONObject;

public final class CachedBatch {
    public final String key;
    public final String schoolCode;
    public final String stageCode;
    public final String payload;
    public final long createdAt;
    public final long checksum;
    public JSONObject cachedJson;

    public CachedBatch(String key, String schoolCode, String stageCode, String payload) {
        // Sets createdAt to the current time in epoch milliseconds.
        this(key, schoolCode, stageCode, payload, System.currentTimeMillis());
    }

    public CachedBatch(String key, String schoolCode, String stageCode, String payload, long createdAt) {
        this.key = key;
        this.schoolCode = schoolCode;
        this.stageCode = stageCode;
        this.payload = payload;
        this.createdAt = createdAt;
        // Derived once from the payload through JwtUtils.parseExpiry, so it always matches the
        // payload given here.
        this.checksum = JwtUtils.parseExpiry(payload);
    }
}
