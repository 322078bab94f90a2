/*
 * Boxed predicate, true when a SheetTable is on the same sheet part as the captured range,
 * compared by reference, and its table range lies right of that range.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class BindingSpanMatcher extends AbstractFunction1<SheetTable, Object> implements Serializable {
    private final CellInfo range;

    @Override
    public final Object apply(SheetTable table) {
        return BoxesRunTime.boxToBoolean(table.sheetPart == range.sheet && table.tableRange.isRightOf(range));
    }

    public BindingSpanMatcher(CellInfo range) {
        this.range = range;
    }
}
