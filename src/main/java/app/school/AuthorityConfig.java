/*
 * The licence issuer this build trusts: its id, and its keys as the maker's service publishes them.
 */
package app.school;

public final class AuthorityConfig {
    // Set when the authority is loaded; empty until then.
    public static String authorityId = "";

    // The issuer's keys from the maker's service (GET /v1/authority: {id, context, guard}).
    public static AuthorityKeys loadAuthority() throws Exception {
        org.json.JSONObject reply = CryptoUtils.request("GET", "/v1/authority", null);
        if (reply.optInt("status") != 200) throw new Exception(CryptoUtils.refusal(reply));
        org.json.JSONObject published = new org.json.JSONObject(reply.getString("body"));
        AuthorityKeys keys = new AuthorityKeys();
        keys.context = CryptoUtils.decodePublicKey(published.getString("context"));
        keys.guard = CryptoUtils.decodePublicKey(published.getString("guard"));
        authorityId = published.optString("id");
        return keys;
    }
}
