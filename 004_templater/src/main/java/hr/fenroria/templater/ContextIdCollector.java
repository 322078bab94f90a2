/*
 * Adds each template cell's context id to the shared set and returns whether it was new, so a
 * repeated id yields false.
 */
package hr.fenroria.templater;

import java.util.HashSet;

final class ContextIdCollector extends AbstractFunction implements Mapper
{
    private final HashSet seen;

    @Override
    public final Object apply(Object v1)
    {
        TemplateCell templatecell = (TemplateCell) v1;
        return seen.add(templatecell.context.id);
    }

    public ContextIdCollector(HashSet hashset)
    {
        super();
        seen = hashset;
    }
}
