/*
 * Predicate that is true when the writer's scope holds an element that ElementOps reports as
 * non-null.
 */
package hr.fenroria.templater;

final class HasScopeElementFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ElementOps.isNotNull(((TemplateWriter)o).scope.element);
    }
    public HasScopeElementFilter()
    {
    }
}
