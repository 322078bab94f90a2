/*
 * A Scala function object that maps each CellTemplate to the result of its getColumn(), handed
 * back through the untyped apply as an Object.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ColumnCountMapper extends AbstractFunction1<CellTemplate, Object> implements Serializable
{
    @Override
    public final Object apply(Object input)
    {
        CellTemplate c = (CellTemplate) input;
        return c.getColumn();
    }

    public ColumnCountMapper()
    {
    }
}
