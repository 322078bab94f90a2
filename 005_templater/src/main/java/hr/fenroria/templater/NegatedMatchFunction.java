/*
 * Predicate that is true for an indexed cell lying outside the captured CellRange, so a filter
 * keeps only cells not in that region.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NegatedMatchFunction extends AbstractFunction1<CellRange.IndexedCell, Object> implements Serializable {
    private final CellRange region;

    @Override
    public final Object apply(Object v1) {
        CellRange.IndexedCell l = (CellRange.IndexedCell) v1;
        // Negates containsIndexed on the region and boxes the result for the generic Function1
        // signature.
        return BoxesRunTime.boxToBoolean(!this.region.containsIndexed(l));
    }

    public NegatedMatchFunction(CellRange region2) {
        this.region = region2;
    }
}
