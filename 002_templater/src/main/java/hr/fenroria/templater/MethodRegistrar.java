/*
 * Records a method under its exact name, so getName stays getName, with the return type in
 * typesByName and the Method in methodsByName; PropertyAccessorRegistrar writes the same maps
 * under derived property names.
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class MethodRegistrar extends AbstractFunction1<Method, Method> implements Serializable
{
    private final TagResolver.ClassMembers members;

    @Override
    public final Object apply(Object v1)
    {
        Method method = (Method)v1;
        MethodRegistrar self = this;
        self.members.typesByName.put(method.getName(), method.getReturnType());
        return self.members.methodsByName.put(method.getName(), method);
    }

    public MethodRegistrar(TagResolver.ClassMembers members)
    {
        super();
        this.members = members;
    }
}
