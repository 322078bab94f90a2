/*
 * Boxed predicate, true when a SheetTable's table range overlaps the CellInfo captured at
 * construction, for use as a Scala filter.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class BindingHasSpan extends AbstractFunction1<SheetTable, Object> implements Serializable {
    private final CellInfo range;

    @Override
    public final Object apply(SheetTable v1) {
        return BoxesRunTime.boxToBoolean(v1.tableRange.overlaps(range));
    }

    public BindingHasSpan(CellInfo range) {
        this.range = range;
    }
}
