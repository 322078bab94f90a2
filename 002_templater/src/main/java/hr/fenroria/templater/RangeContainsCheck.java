/*
 * Tests whether a cell position lies inside a fixed cell range and returns the answer boxed as a
 * Boolean.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RangeContainsCheck extends AbstractFunction1<CellRange.CellPosition, Object> implements Serializable {


    private final CellRange ranges;

    @Override
    public final Object apply(CellRange.CellPosition ref) {
        return BoxesRunTime.boxToBoolean(ranges.containsPosition(ref));
    }

    public RangeContainsCheck(CellRange ranges) {
        this.ranges = ranges;
    }
}
