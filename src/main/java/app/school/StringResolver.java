/*
 * Single-method callback that turns a SyncPayload into a string.
 */
package app.school;

public interface StringResolver {
    String resolve(SyncPayload payload);
}
