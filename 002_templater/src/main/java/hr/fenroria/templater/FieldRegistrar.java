/*
 * Records a field in TagResolver.ClassMembers under its own name, with its declared type in
 * typesByName and the Field in fieldsByName; the method registrars also write typesByName, so
 * same-named members share one key.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class FieldRegistrar extends AbstractFunction1<Field, Field> implements Serializable
{
    private final TagResolver.ClassMembers members;

    @Override
    public final Object apply(Object v1)
    {
        Field field = (Field)v1;
        FieldRegistrar self = this;
        self.members.typesByName.put(field.getName(), field.getType());
        return self.members.fieldsByName.put(field.getName(), field);
    }

    public FieldRegistrar(TagResolver.ClassMembers members)
    {
        super();
        this.members = members;
    }
}
