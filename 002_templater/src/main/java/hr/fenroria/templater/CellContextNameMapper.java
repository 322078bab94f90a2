/*
 * A Scala function object that maps a CellTemplate to the name of its context, casting the untyped
 * input before reading it.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class CellContextNameMapper extends AbstractFunction1<CellTemplate, String> implements Serializable
{
    @Override
    public final Object apply(Object input)
    {
        CellTemplate c = (CellTemplate) input;
        return c.context.name;
    }

    public CellContextNameMapper()
    {
    }
}
