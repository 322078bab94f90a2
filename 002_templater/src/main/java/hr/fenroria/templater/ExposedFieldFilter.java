/*
 * Reflection predicate that keeps a field only if it is public and, unless the TagResolver reports
 * hasNoMembers, the field is not in the resolver's ignoredMembers.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ExposedFieldFilter extends AbstractFunction1<Field, Object> implements Serializable
{
    private final TagResolver resolver;

    @Override
    public final Object apply(Object v1)
    {
        Field field = (Field)v1;
        ExposedFieldFilter self = this;
        // The public check runs first, so a non-public field is rejected without consulting the
        // resolver.
        return BoxesRunTime.boxToBoolean((Modifier.isPublic(field.getModifiers())) && (self.resolver.hasNoMembers || !self.resolver.ignoredMembers.contains(field)));
    }

    public ExposedFieldFilter(TagResolver resolver)
    {
        super();
        this.resolver = resolver;
    }
}
