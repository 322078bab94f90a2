/*
 * Predicate that is true when a template cell carries the horizontal-resize tag, as isTagIn
 * decides.
 */
package hr.fenroria.templater;

final class HorizontalResizeCellFilter extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object tuple)
    {
        return ((TemplateCell) tuple).isTagIn("horizontal-resize");
    }

    public HorizontalResizeCellFilter()
    {
    }
}
