/*
 * Predicate that is true when the writer has the page option, as hasOption reports.
 */
package hr.fenroria.templater;

final class PageOptionFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).hasOption("page");
    }
    public PageOptionFilter()
    {
    }
}
