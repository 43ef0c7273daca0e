/*
 * Orders values by kind: 0 compares String arrays by element 1, 1 compares int arrays by element 0
 * and then element 1, and any other kind compares strings as parsed integers.
 */
package app.school;

import java.util.Comparator;

public final class ValueComparator implements Comparator {
    public final int kind;

    public ValueComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                String[] left = (String[]) first;
                String[] right = (String[]) second;
                return left[1].compareTo(right[1]);
            }
            case 1: {
                int[] left = (int[]) first;
                int[] right = (int[]) second;
                return left[0] != right[0] ? Integer.compare(left[0], right[0]) : Integer.compare(left[1], right[1]);
            }
            default:
                // Numeric parsing puts "9" before "10", and a non-numeric string throws
                // NumberFormatException.
                return Integer.compare(Integer.parseInt((String) first), Integer.parseInt((String) second));
        }
    }
}
