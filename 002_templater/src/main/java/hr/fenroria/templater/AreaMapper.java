/*
 * Maps a cell range to its area, width times height, as a boxed Scala Integer; for example, a
 * range 3 wide and 4 tall gives 12.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AreaMapper extends AbstractFunction1<CellRef, Object> implements Serializable {
    public AreaMapper() {
    }

    @Override
    public final Object apply(Object v1) {
        CellRef range = (CellRef) v1;
        return BoxesRunTime.boxToInteger(range.width() * range.height());
    }
}
