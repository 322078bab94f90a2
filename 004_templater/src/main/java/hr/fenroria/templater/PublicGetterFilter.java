/*
 * Accepts public methods with no parameters and a non-void return type, so the inherited getClass
 * passes and can be indexed as "class".
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class PublicGetterFilter extends AbstractFunction1 implements SerializableFunction {
    @Override
    public final Object apply(final Object o) {
        final Method m = (Method) o;
        return Modifier.isPublic(m.getModifiers())
                && m.getParameterTypes().length == 0
                && !m.getReturnType().equals(void.class);
    }
}
