/*
 * Reads the expiry of a JSON Web Token: the "exp" claim of its payload part, which is base64url
 * JSON, as epoch milliseconds. Anything unreadable gives 0.
 */
package app.school;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class JwtUtils {
    public static long parseExpiry(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return 0L;
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            // "exp" is in seconds since the epoch.
            long exp = claims.optLong("exp", 0L);
            return exp > 0L ? exp * 1000L : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }
}
