/*
 * Gets a cell template's column as a boxed integer, for use as a sort or grouping key.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CellIndexGetter extends AbstractFunction1<CellTemplate, Object> implements Serializable {
    @Override
    public final Object apply(CellTemplate cell) {
        return BoxesRunTime.boxToInteger(cell.getColumn());
    }

    public CellIndexGetter() {}
}
