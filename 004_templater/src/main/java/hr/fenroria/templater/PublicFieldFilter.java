/*
 * Predicate that is true only for fields whose modifiers include public; used when indexing a
 * class's fields.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class PublicFieldFilter extends AbstractFunction1 implements SerializableFunction {
    @Override
    public final Object apply(final Object f) {
        return Modifier.isPublic(((Field) f).getModifiers());
    }
}
