/*
 * Comparator that orders cell ranges by start row, and by height when start rows are equal,
 * smaller first.
 */
package hr.fenroria.templater;

import java.util.Comparator;

final class RangeStartRowComparator implements Comparator {
    @Override
    public final int compare(Object x, Object y) {
        CellRef first = (CellRef) x;
        CellRef second = (CellRef) y;
        CellRef cellRef = first;
        // Example: start rows 3 and 3 with heights 2 and 5 give -3, so the shorter range sorts
        // first.
        return first.startRow == second.startRow ? cellRef.height() - second.height() : cellRef.startRow - second.startRow;
    }

    public RangeStartRowComparator() {
    }
}
