/*
 * Predicate that is true when the writer has the no-repeat option, as hasOption reports.
 */
package hr.fenroria.templater;

final class NoRepeatOptionFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).hasOption("no-repeat");
    }
    public NoRepeatOptionFilter()
    {
    }
}
