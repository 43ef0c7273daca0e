/*
 * Signed calls to the maker's licence service for a direct request (submit, check, cancel, ack).
 */
package app.school;

import java.security.KeyPair;

import org.json.JSONObject;

public final class LicenseClient {
    // One signed call (/v1/direct-<action>) for the request id; the service's reply, or its
    // refusal as the exception's message.
    public static JSONObject send(KeyPair keys, String action, String requestId, String body) {
        try {
            return CryptoUtils.postSigned("direct-" + action, keys, new JSONObject().put("requestId", requestId).put("body", body));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
