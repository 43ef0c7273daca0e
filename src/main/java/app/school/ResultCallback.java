/*
 * A step run once its result is ready; run() may throw, and the caller shows the failure.
 */
package app.school;

public interface ResultCallback {
    void run() throws Exception;
}
