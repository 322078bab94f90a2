/*
 * Reads cells from an array of row arrays through ScalaRunTime.array_apply, so each row may be any
 * array type, including primitive arrays.
 */
package hr.fenroria.templater;

import scala.runtime.ScalaRunTime$;

final class ArrayCellAccessor implements RangeSet.CellSource {
    private final Object[] rows;

    @Override
    public final Object valueAt(int row, int col) {
        return ScalaRunTime$.MODULE$.array_apply(rows[row], col);
    }

    public ArrayCellAccessor(Object[] rows) {
        this.rows = rows;
    }
}
