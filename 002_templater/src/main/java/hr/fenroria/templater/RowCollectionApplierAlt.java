/*
 * Calls collectInRange on each SheetRefIndex it receives with the row reference and cells list
 * fixed at construction, exactly as RowCollectionApplier does. The shared list therefore collects
 * results across calls.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RowCollectionApplierAlt extends AbstractFunction1<SheetRefIndex, BoxedUnit> implements Serializable
{
    private final CellRef row;
    private final ArrayList cells;

    @Override
    public final BoxedUnit apply(SheetRefIndex v1) {
        SheetRefIndex index = v1;
        RowCollectionApplierAlt self = this;
        index.collectInRange(self.row, self.cells);
        return BoxedUnit.UNIT;
    }

    public RowCollectionApplierAlt(CellRef row, ArrayList cells) {
        this.row = row;
        this.cells = cells;
    }
}
