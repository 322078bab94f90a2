/*
 * Predicate that is true when the writer's scope repeats, holds a non-null element or has a
 * defined value.
 */
package hr.fenroria.templater;

final class HasScopeTargetFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        TemplateWriter writer = (TemplateWriter)o;
        // The tests run in this order and stop at the first true one.
        return writer.scope.repeating || ElementOps.isNotNull(writer.scope.element) || writer.scope.value.isDefined();
    }
    public HasScopeTargetFilter()
    {
    }
}
