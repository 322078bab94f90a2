/*
 * A Scala function object that returns the Option holding a CellTemplate's TableWriter, read from
 * nodeInfo.scope; an empty Option passes through unchanged.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SheetHeaderMapperAlt extends AbstractFunction1<CellTemplate, Option<TableWriter>> implements Serializable
{
    @Override
    public final Object apply(Object input)
    {
        CellTemplate ct = (CellTemplate) input;
        return ct.nodeInfo.scope;
    }

    public SheetHeaderMapperAlt()
    {
    }
}
