/*
 * The failure a licence request ends with while it waits for the owner's approval; its message
 * tells the user how to follow it.
 */
package app.school;

public final class KeyTokenSigner extends Exception {
    public KeyTokenSigner(String message) {
        super(message);
    }
}
