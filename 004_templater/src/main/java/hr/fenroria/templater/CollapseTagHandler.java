/*
 * Decides whether the current tag collapses for the query "collapse". It collapses when the value
 * is None or null, an empty array, Iterable, Iterator, Enumeration, Traversable or ValueHolder, an
 * enum Class without constants, an empty string, or Boolean true. In those cases it asks the
 * templater to resize the tag to 0 and returns that call's result. Every other value, and any
 * other query, gives false. Checked exceptions from the templater or from reflection leave through
 * rethrowUnchecked.
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;

/** Removes when value is one of empty sequences, not-defined or None. */
final class CollapseTagHandler implements ValueMatcher {

    public static CollapseTagHandler MODULE$ = new CollapseTagHandler();

    final private char[] prefix;

    @Override
    public final boolean matches(Object value, String query, String tag, ITemplater templater) {
        try {
            if (Names.equalsName(query, prefix)) {
                if (None.MODULE$.equals(value) || value == null) {
                    // Only this tag's name is passed to resize, unlike CollapseNestedTagHandler,
                    // which also passes the nested tags.
                    return templater.resize(new String[]{ tag }, 0);
                } else if (ArrayOps2.isArray(value, 1) && ArrayOps2.arrayLength(value) == 0) {
                    return templater.resize(new String[]{ tag }, 0);
                } else if (value instanceof Iterable
                        && !((Iterable) value).iterator().hasNext()) {
                    return templater.resize(new String[]{ tag }, 0);
                } else if (value instanceof Iterator
                        && !((Iterator) value).hasNext()) {
                    return templater.resize(new String[]{ tag }, 0);
                } else if (value instanceof Enumeration
                        && !((Enumeration) value).hasMoreElements()) {
                    return templater.resize(new String[]{ tag }, 0);
                } else if (value instanceof Class) {
                    Class<?> klass = (Class<?>) value;
                    // Only direct Enum subclasses are inspected. An enum that has constants falls
                    // through to the final false.
                    if (klass.getSuperclass() == Enum.class) {
                        Method m = klass.getMethod("values");
                        Object[] res = (Object[]) m.invoke(null);
                        int length = res.length;
                        if (length == 0) {
                            return templater.resize(new String[]{ tag }, 0);
                        }
                    }
                } else if (value instanceof Traversable
                        && ((Traversable) value).isEmpty()) {
                    return templater.resize(new String[]{ tag }, 0);
                } else if (value instanceof ValueHolder
                        && ((ValueHolder) value).elements().isEmpty()) {
                    return templater.resize(new String[]{ tag }, 0);
                } else if (value instanceof String
                        && ((String) value).isEmpty()) {
                    return templater.resize(new String[]{ tag }, 0);
                } else if (value instanceof Boolean
                        && DefaultUnprocessedHandler.toBoolean(value)) {
                    return templater.resize(new String[]{ tag }, 0);
                }
                return false;
            } else {
                return false;
            }
        } catch (Throwable e) {
            // Any Throwable, checked or not, is rethrown unchanged rather than wrapped.
            throw rethrowUnchecked(e);
        }
    }

    private CollapseTagHandler() {
        prefix = "collapse".toCharArray();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
