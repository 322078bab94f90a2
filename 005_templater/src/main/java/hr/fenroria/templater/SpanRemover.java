/*
 * Shifts a cell range by row through moveRows when it lies right of the captured range; every
 * other range, including overlapping ones, is left as it is.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SpanRemover extends AbstractFunction1<CellRange, BoxedUnit> implements Serializable {
    private final CellInfo range;
    private final int row;

    public SpanRemover(CellInfo range, int row) {
        this.range = range;
        this.row = row;
    }

    @Override
    public final BoxedUnit apply(CellRange cellRange) {
        if (cellRange.range.isRightOf(range)) {
            cellRange.range.moveRows(row);
        }
        return BoxedUnit.UNIT;
    }
}
