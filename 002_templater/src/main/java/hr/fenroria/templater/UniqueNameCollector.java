/*
 * A Scala callback that adds each CellTemplate's context name to a shared HashSet, so duplicates
 * collapse. It returns HashSet.add's result, true only for a name not yet present.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class UniqueNameCollector extends AbstractFunction1<CellTemplate, Object> implements Serializable
{
    private final HashSet names;

    @Override
    public final Object apply(Object input)
    {
        CellTemplate c = (CellTemplate) input;
        return names.add(c.context.name);
    }

    public UniqueNameCollector(HashSet names)
    {
        this.names = names;
    }
}
