/*
 * Serves cell values from a list of lists: row selects the inner list, col the element within it.
 */
package hr.fenroria.templater;

import java.util.List;

final class ListRowCellAccessor implements RangeSet.CellSource {
    private final List rows;

    @Override
    public final Object valueAt(int row, int col) {
        return ((List) rows.get(row)).get(col);
    }

    public ListRowCellAccessor(List rows) {
        this.rows = rows;
    }
}
