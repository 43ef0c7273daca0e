/*
 * Thrown by the licence service call when the request arrived but the owner has not approved it
 * yet; its message is the id to follow the request with.
 */
package app.school;

public final class PendingException extends Exception {
    public PendingException(String id) {
        super(id);
    }
}
