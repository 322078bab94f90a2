/*
 * Reflection predicate that keeps methods usable as value getters: public, taking no parameters
 * and returning something other than void, under the same hasNoMembers and ignoredMembers rule
 * that ExposedFieldFilter applies to fields.
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ExposedGetterFilter extends AbstractFunction1<Method, Object> implements Serializable
{
    private final TagResolver resolver;

    @Override
    public final Object apply(Object v1)
    {
        Method method = (Method)v1;
        ExposedGetterFilter self = this;
        // Void.TYPE is only primitive void, so a method declared to return java.lang.Void still
        // passes.
        return BoxesRunTime.boxToBoolean((Modifier.isPublic(method.getModifiers())) &&
            (method.getParameterTypes().length == 0) && (method.getReturnType() != Void.TYPE) && (self.resolver.hasNoMembers || !self.resolver.ignoredMembers.contains(method)));
    }

    public ExposedGetterFilter(TagResolver resolver)
    {
        super();
        this.resolver = resolver;
    }
}
