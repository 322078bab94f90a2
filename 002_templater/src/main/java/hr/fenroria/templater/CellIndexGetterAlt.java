/*
 * Gets a cell template's column as a boxed integer, in the same way as CellIndexGetter.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CellIndexGetterAlt extends AbstractFunction1<CellTemplate, Object> implements Serializable {
    @Override
    public final Object apply(CellTemplate cell)
    {
        return BoxesRunTime.boxToInteger(cell.getColumn());
    }

    public CellIndexGetterAlt() {}
}
