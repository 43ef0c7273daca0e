/*
 * Plain mutable holder for an array of samples and a start and end time.
 */
package app.school;

public final class SpanRecord {
    /**
     * Filled and read by callers; no field has a default beyond null or zero.
     */
    public long[] samples;
    public long startTime;
    public long endTime;
}
