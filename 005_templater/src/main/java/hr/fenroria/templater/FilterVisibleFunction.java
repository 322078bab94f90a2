/*
 * Predicate that keeps a TemplateCell unless the range currently held in rangeRef lies within the
 * tableRange of the cell's table.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class FilterVisibleFunction extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    private final ObjectRef rangeRef;

    @Override
    public final Object apply(Object v1) {
        TemplateCell cell = (TemplateCell) v1;
        // A cell with no table always passes. rangeRef is read again on every call, so a range
        // stored in it after construction is the one that gets checked.
        return BoxesRunTime.boxToBoolean(cell.cellState.table.isEmpty() || !((CellRange) this.rangeRef.elem).isWithin(((SheetTable) cell.cellState.table.get()).tableRange));
    }

    public FilterVisibleFunction(ObjectRef rangeRef) {
        this.rangeRef = rangeRef;
    }
}
