/*
 * A Scala function object that reduces a CellRange.CellPosition to its row field, for Scala
 * collection methods that take a Function1.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class FirstIndexOfRef extends AbstractFunction1<CellRange.CellPosition, Object> implements Serializable
{
    @Override
    public final Object apply(Object input)
    {
        CellRange.CellPosition p = (CellRange.CellPosition) input;
        return p.row;
    }

    public FirstIndexOfRef()
    {
    }
}
