/*
 * Yields the current scope's value only when that value is defined and the scope's element is
 * either absent or outside the lookup set. Every other case yields EmptyValue.
 */
package hr.fenroria.templater;

final class ScopeValueOutsideSetMapper extends AbstractFunction implements UnaryFunction
{
    private final LookupSet lookup;
    @Override
    public final Object apply(Object writer)
    {
        TemplateWriter w = (TemplateWriter)writer;
        if(w.scope.value.isDefined())
        {
            // An absent element returns the value at once, so the lookup only ever receives an
            // unwrapped element.
            if(ElementOps.isNull(w.scope.element))
            {
                return w.scope.value;
            }
            if(!this.lookup.contains(ElementOps.unwrap(w.scope.element)))
            {
                return w.scope.value;
            }
        }
        return EmptyValue.MODULE$;
    }
    public ScopeValueOutsideSetMapper(LookupSet lookup)
    {
        this.lookup = lookup;
    }
}
