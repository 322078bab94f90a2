/*
 * Decides whether a template value counts as empty for a group that carries the collapse-to(
 * prefix. When the value is empty, it asks the templater to resize the pair made of the third
 * argument and the extracted argument to zero, and returns that call's result. The static
 * initializer builds one shared instance and publishes it through INSTANCE. A non-empty value, or
 * a group without the argument, yields false and leaves the templater untouched.
 */
package hr.fenroria.templater;

import java.util.Enumeration;
import java.util.Iterator;

final class CollapseToFunction implements ValueMatcher {
    public static CollapseToFunction INSTANCE;
    private final char[] prefix;

    private CollapseToFunction() {
        super();
        CollapseToFunction.INSTANCE = this;
        this.prefix = "collapse-to(".toCharArray();
    }

    @Override
    public final boolean matches(final Object value, final String group, final String string2, final ITemplater templater) {
        try {
            final ParseUtil instance = ParseUtil.INSTANCE;
            final String argumentOf;
            // An empty argument means this group does not use the prefix, so the matcher declines
            // before it looks at the value.
            if ((argumentOf = ParseUtil.argumentOf(group, this.prefix)).isEmpty()) {
                return false;
            }
            final None instance2 = None.INSTANCE;
            // Both the None marker and a Java null count as empty.
            final boolean isNone = instance2.equals(value) || value == null;
            boolean resize;
            if (isNone) {
                resize = templater.resize(new String[] { string2, argumentOf }, 0);
            } else {
                final Sequences instance3 = Sequences.INSTANCE;
                // Arrays are judged by length alone. A non-empty array matches none of the later
                // branches, so it ends with false.
                if (Sequences.isArray(value, 1)) {
                    final Sequences instance4 = Sequences.INSTANCE;
                    if (Sequences.arrayLength(value) == 0) {
                        return templater.resize(new String[] { string2, argumentOf }, 0);
                    }
                }
                final Class<?> enumClass;
                // An Iterable gets a fresh iterator only to call hasNext. An Iterator or
                // Enumeration value is probed with hasNext or hasMoreElements, neither of which
                // consumes an element.
                if (value instanceof Iterable && !((Iterable<?>) value).iterator().hasNext()) {
                    resize = templater.resize(new String[] { string2, argumentOf }, 0);
                } else if (value instanceof Iterator && !((Iterator<?>) value).hasNext()) {
                    resize = templater.resize(new String[] { string2, argumentOf }, 0);
                } else if (value instanceof Enumeration && !((Enumeration<?>) value).hasMoreElements()) {
                    resize = templater.resize(new String[] { string2, argumentOf }, 0);
                } else if (value instanceof Class && (enumClass = (Class<?>) value).getSuperclass() == Enum.class) {
                    // an enum type counts as empty when it declares no constants
                    resize = ((Object[]) enumClass.getMethod("values").invoke(null)).length == 0
                            ? templater.resize(new String[] { string2, argumentOf }, 0) : false;
                } else if (value instanceof Emptiable && ((Emptiable) value).isEmpty()) {
                    resize = templater.resize(new String[] { string2, argumentOf }, 0);
                } else if (value instanceof EmptiableHolder && ((EmptiableHolder) value).get().isEmpty()) {
                    resize = templater.resize(new String[] { string2, argumentOf }, 0);
                } else if (value instanceof String && ((String) value).isEmpty()) {
                    resize = templater.resize(new String[] { string2, argumentOf }, 0);
                } else if (value instanceof Boolean && DefaultUnprocessedHandler.toBoolean(value)) {
                    // A Boolean collapses only when DefaultUnprocessedHandler.toBoolean reports
                    // true for it.
                    resize = templater.resize(new String[] { string2, argumentOf }, 0);
                } else {
                    // Every other non-empty value, or any type that no branch matches, gives
                    // false.
                    resize = false;
                }
            }
            return resize;
        } catch (Throwable thrown) {
            // Failures from the reflective values() call, the iterator probes or the templater are
            // rethrown unchanged, so checked exceptions escape without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    static {
        new CollapseToFunction();
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
