/*
 * Registers a getter in TagResolver.ClassMembers under a bean-style property name, with its return
 * type in typesByName and the Method in methodsByName, the same maps MethodRegistrar fills under
 * raw method names.
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PropertyAccessorRegistrar extends AbstractFunction1<Method, Method> implements Serializable
{
    private final TagResolver.ClassMembers members;

    @Override
    public final Object apply(Object v1)
    {
        Method method = (Method)v1;
        PropertyAccessorRegistrar self = this;
        Method method1 = method;
        String name;
        // property name derived from getX / isX accessors
        String s2;
        if (!(name = method.getName()).startsWith("get") || !(name.length() > 3))
        {
            // The is prefix counts only with a primitive boolean return; isFoo returning
            // java.lang.Boolean, and bare names such as get or is, keep the full method name.
            if (!name.startsWith("is") || !(name.length() > 2) || !(method1.getReturnType().equals(java.lang.Boolean.TYPE)))
            {
                s2 = name;
            }
            else
            {
                String s = name.substring(2);
                // The three empty parts make the StringContext a plain concatenation. isActive
                // gives active and isX gives x, while an all upper-case remainder such as isOK
                // stays OK.
                s2 = (name.length() <= 3 || !(s.equals(s.toUpperCase()))) ? (new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{
                "", "", ""
            }))).s(Predef$.MODULE$.genericWrapArray(new Object[]{
                BoxesRunTime.boxToCharacter(Character.toLowerCase(name.charAt(2))), name.substring(3)
            })) : s;
            }
        }
        else
        {
            String s1 = name.substring(3);
            // getName gives name and getX gives x, while getURL stays URL because its remainder
            // equals its upper-case form.
            s2 = (name.length() <= 4 || !(s1.equals(s1.toUpperCase()))) ? (new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{
            "", "", ""
        }))).s(Predef$.MODULE$.genericWrapArray(new Object[]{
            BoxesRunTime.boxToCharacter(Character.toLowerCase(name.charAt(3))), name.substring(4)
        })) : s1;
        }
        self.members.typesByName.put(s2, method.getReturnType());
        return self.members.methodsByName.put(s2, method);
    }

    public PropertyAccessorRegistrar(TagResolver.ClassMembers members)
    {
        super();
        this.members = members;
    }
}
