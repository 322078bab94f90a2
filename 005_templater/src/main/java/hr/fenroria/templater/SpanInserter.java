/*
 * Adjusts a formula cell's references after rows are inserted at a range. The single reference and
 * each entry in references move by row when they lie right of the range, or grow by row when they
 * overlap it, and any change sets modified. The cell is then added to the RangeSet's visitedRows.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class SpanInserter extends AbstractFunction1<FormulaCell, Object> implements Serializable {
    private final RangeSet rangeSet;
    private final CellInfo range;
    private final int row;

    public SpanInserter(RangeSet rangeSet, CellInfo range, int row) {
        if (rangeSet == null) {
            throw new NullPointerException();
        }
        this.rangeSet = rangeSet;
        this.range = range;
        this.row = row;
    }

    @Override
    public final Object apply(FormulaCell cell) {
        // A formula that refers to the inserted range itself is left untouched and is not recorded
        // as visited.
        if (cell.isOwnReference(range)) {
            return BoxedUnit.UNIT;
        }
        int i;
        if (cell.reference.isDefined()) {
            CellInfo cr = (CellInfo) cell.reference.get();
            // isRightOf is tested first, so a reference that also overlaps is only moved and never
            // grown.
            if (cr.isRightOf(range)) {
                cr.moveRows(row);
                cell.modified = true;
            } else if (cr.overlaps(range)) {
                cr.grow(row, 0);
                cell.modified = true;
            }
        }
        for (i = 0; i < cell.references.length; i++) {
            CellInfo cr2 = cell.references[i];
            if (cr2.isRightOf(range)) {
                cr2.moveRows(row);
                cell.modified = true;
            } else if (cr2.overlaps(range)) {
                cr2.grow(row, 0);
                cell.modified = true;
            }
        }
        return BoxesRunTime.boxToBoolean(rangeSet.visitedRows.add(cell));
    }
}
