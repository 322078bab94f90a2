/*
 * Predicate that is true when a template cell carries the no-repeat tag, as isTagIn decides.
 */
package hr.fenroria.templater;

final class NoRepeatCellFilter extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object tuple)
    {
        return ((TemplateCell) tuple).isTagIn("no-repeat");
    }

    public NoRepeatCellFilter()
    {
    }
}
