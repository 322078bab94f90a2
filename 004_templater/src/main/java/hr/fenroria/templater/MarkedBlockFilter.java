/*
 * Predicate that is true for writers whose scope is a block and that are not flagged unmarked.
 */
package hr.fenroria.templater;

final class MarkedBlockFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        TemplateWriter writer;
        return (writer=(TemplateWriter)o).scope.block && !writer.unmarked;
    }
    public MarkedBlockFilter()
    {
    }
}
