/*
 * Predicate that is true for template cells tagged with sheet or page; the page check runs only
 * when the sheet check fails.
 */
package hr.fenroria.templater;

final class SheetOrPageCellFilter extends AbstractFunction implements Mapper
{

    @Override
    public final Object apply(Object tuple)
    {
        TemplateCell node;
        return (node = (TemplateCell) tuple).isTagIn("sheet") || node.isTagIn("page");
    }

    public SheetOrPageCellFilter()
    {
    }
}
