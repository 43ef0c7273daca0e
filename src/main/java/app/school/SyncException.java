/*
 * Checked exception that carries only a message string.
 */
package app.school;

public final class SyncException extends Exception {
    public SyncException(String message) { super(message); }
}
