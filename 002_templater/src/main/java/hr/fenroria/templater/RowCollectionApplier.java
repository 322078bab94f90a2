/*
 * Calls collectInRange on each SheetRefIndex it receives, passing the row reference and cells list
 * fixed at construction. The same list is passed on every call, so whatever several indexes add
 * ends up in that one list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RowCollectionApplier extends AbstractFunction1<SheetRefIndex, BoxedUnit> implements Serializable
{
    private final CellRef row;
    private final ArrayList cells;

    @Override
    public final BoxedUnit apply(SheetRefIndex v1) {
        SheetRefIndex index = v1;
        RowCollectionApplier self = this;
        index.collectInRange(self.row, self.cells);
        return BoxedUnit.UNIT;
    }

    public RowCollectionApplier(CellRef row, ArrayList cells) {
        this.row = row;
        this.cells = cells;
    }
}
