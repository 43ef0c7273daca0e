/*
 * The issuer's two public keys for a direct request: the one the request is sealed to (context)
 * and the one that guards its signature (guard).
 */
package app.school;

import java.security.PublicKey;

public final class AuthorityKeys {
    public PublicKey context;
    public PublicKey guard;
}
