/*
 * The outcome of a sync that did not finish: success is true when the user cancelled it and false
 * when it failed.
 */
package app.school;

public final class LoadResult {
    public final boolean success;

    public LoadResult(boolean success) {
        this.success = success;
    }
}
