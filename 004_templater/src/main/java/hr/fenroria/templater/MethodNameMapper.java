/*
 * Maps a reflective Method to its plain name, with no getter prefix stripped.
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;

final class MethodNameMapper extends AbstractFunction1 implements SerializableFunction {
    @Override
    public final Object apply(final Object f) {
        return ((Method) f).getName();
    }
}
