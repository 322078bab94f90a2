/*
 * Filters pairs of sheet and position, keeping those whose position falls inside the given column
 * info's range.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

// keeps only the cells whose position lies in the range of the given table
final class CellColumnFilter extends AbstractFunction1<Tuple2<Sheet, CellRange.CellPosition>, Object> implements Serializable {

    private final ColumnInfo rowTable;

    @Override
    public final Object apply(Tuple2<Sheet, CellRange.CellPosition> v1) {
       // The check is the same as in CellRowFilter: only the position is tested and the sheet is
       // ignored.
       return BoxesRunTime.boxToBoolean(this.rowTable.range.containsPosition(v1._2()));
    }

    public CellColumnFilter(ColumnInfo rowTable) {
        this.rowTable = rowTable;
    }
}
