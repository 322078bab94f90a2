/*
 * Hands each element together with the shared list to DomUtil.collect and returns unit; the list
 * is never cleared here, so results accumulate across calls.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ElementTreeCollector extends AbstractFunction implements UnaryFunction
{
    private final ArrayList list;
    @Override
    public final Object apply(Object points)
    {
        DomUtil.MODULE$.collect((Element)points, list);
        return UnitValue.value;
    }
    public ElementTreeCollector(ArrayList list)
    {
        this.list = list;
    }
}
