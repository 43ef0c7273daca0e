/*
 * The licence issuer this build trusts: its id, and its keys as the maker's service publishes them.
 */
package app.school;

public final class AuthorityConfig {
    // Set when the authority is loaded; empty until then.
    public static String authorityId = "";

    public static AuthorityKeys loadAuthority() {
        throw new UnsupportedOperationException("C2");
    }
}
