/*
 * Predicate that is true for every Binder that is not a TagResolver, including null, because
 * instanceof is false for null.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NonResolverBinderFilter extends AbstractFunction1<Binder, Object> implements Serializable
{
    @Override
    public final Object apply(Object v1)
    {
        Binder binder = (Binder)v1;
        return BoxesRunTime.boxToBoolean(!(binder instanceof TagResolver));
    }

    public NonResolverBinderFilter()
    {
        super();
    }
}
