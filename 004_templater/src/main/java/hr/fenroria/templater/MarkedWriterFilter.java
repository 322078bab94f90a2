/*
 * Predicate that is true for writers that are not flagged unmarked.
 */
package hr.fenroria.templater;

final class MarkedWriterFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return !((TemplateWriter)o).unmarked;
    }
    public MarkedWriterFilter()
    {
    }
}
