/*
 * Gets the column number from the position in a sheet and position pair, boxed, for use as a sort
 * or grouping key.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RangeColumnGetter extends AbstractFunction1<Tuple2<Sheet, CellRange.CellPosition>, Object> implements Serializable {
    @Override
    public final Object apply(Tuple2<Sheet, CellRange.CellPosition> entry) {
        return BoxesRunTime.boxToInteger(entry._2().column);
    }

    public RangeColumnGetter() {}
}
