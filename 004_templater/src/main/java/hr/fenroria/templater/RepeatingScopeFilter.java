/*
 * Predicate over template writers that yields the repeating flag of the writer's current scope.
 */
package hr.fenroria.templater;

final class RepeatingScopeFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ((TemplateWriter)o).scope.repeating;
    }
    public RepeatingScopeFilter()
    {
    }
}
