/*
 * Predicate that is true when the writer has the page-break option, as hasOption reports.
 */
package hr.fenroria.templater;

final class PageBreakOptionFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).hasOption("page-break");
    }
    public PageBreakOptionFilter()
    {
    }
}
