/*
 * Predicate that is true when the value in the writer's scope is defined, whatever that value is.
 */
package hr.fenroria.templater;

final class HasScopeValueFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object writerObj)
    {
        TemplateWriter writer = (TemplateWriter)writerObj;
        return writer.scope.value.isDefined();
    }
    public HasScopeValueFilter()
    {
    }
}
