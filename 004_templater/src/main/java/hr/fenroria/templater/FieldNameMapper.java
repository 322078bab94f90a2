/*
 * Maps a reflective Field to its simple name, for building name arrays.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;

final class FieldNameMapper extends AbstractFunction1 implements SerializableFunction {
    @Override
    public final Object apply(final Object f) {
        return ((Field) f).getName();
    }
}
