/*
 * Filters pairs of sheet and position, keeping those whose position lies inside the range of the
 * given column info.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

// keeps only the cells whose position lies in the range of the given table
final class CellRowFilter extends AbstractFunction1<Tuple2<Sheet, CellRange.CellPosition>, Object> implements Serializable {

    private final ColumnInfo rowTable;

    @Override
    public final Object apply(Tuple2<Sheet, CellRange.CellPosition> v1) {
        // Only the position half of the pair is tested; the sheet in the pair is ignored.
        return BoxesRunTime.boxToBoolean(this.rowTable.range.containsPosition(v1._2()));
    }

    public CellRowFilter(ColumnInfo rowTable) {
        this.rowTable = rowTable;
    }
}
