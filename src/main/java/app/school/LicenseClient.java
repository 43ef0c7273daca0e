/*
 * Signed calls to the maker's licence service for a direct request (submit, check, cancel, ack).
 */
package app.school;

import java.security.KeyPair;

import org.json.JSONObject;

public final class LicenseClient {
    public static JSONObject send(KeyPair keys, String action, String requestId, String body) {
        throw new UnsupportedOperationException("C2");
    }
}
