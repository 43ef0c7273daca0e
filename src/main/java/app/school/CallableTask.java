/*
 * Work that computes one result off the UI thread through get(); get() may throw, and the caller
 * shows the failure.
 */
package app.school;

public interface CallableTask {
    Object get() throws Exception;
}
