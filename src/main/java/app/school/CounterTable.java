/*
 * Keeps per-index counters: record adds to an index's total and optionally to one of its two state
 * counters, and sumRange adds rows column by column.
 */
package app.school;

public final class CounterTable {

    public int hits;
    public int misses;
    public int resets;
    public int flushes;
    public int overflows;
    public int errors;

    // 9 rows, each holding two counters and a total in column 2
    public final int[][] counts = new int[9][3];

    /**
     * index must be 0 to 8. A negative state counts only toward the total, so record(3, -1) leaves
     * columns 0 and 1 of row 3 unchanged.
     */
    public final void record(int index, int state) {
        counts[index][2]++;
        if (state >= 0)
            counts[index][state]++;
    }

    /**
     * Both bounds are inclusive, so sumRange(0, 8) covers every row.
     */
    public final int[] sumRange(int start, int end) {
        int[] sums = new int[]{0, 0, 0};
        for (int i = start; i <= end; i++)
            for (int j = 0; j < 3; j++)
                sums[j] += counts[i][j];
        return sums;
    }
}
