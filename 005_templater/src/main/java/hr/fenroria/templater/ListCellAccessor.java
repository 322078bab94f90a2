/*
 * Serves cell values from a list of Object arrays: row picks the array, col picks the element
 * within it.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class ListCellAccessor implements RangeSet.CellSource {
    private final ArrayList rows;

    @Override
    public final Object valueAt(int row, int col) {
        return ((Object[]) rows.get(row))[col];
    }

    public ListCellAccessor(ArrayList rows) {
        this.rows = rows;
    }
}
