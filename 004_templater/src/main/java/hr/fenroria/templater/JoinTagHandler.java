/*
 * Turns a sequence value into one string for a join(separator) query. resolve picks the element
 * source from the value's runtime type: array, Iterable, Iterator, Enumeration, an enum's Class,
 * Traversable or ValueHolder. It copies the elements to an Object array and hands them to
 * joinArray, which converts each element to text and joins them with the separator. Values of
 * other types, and queries that are not a join call, are returned unchanged.
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;

/** Handles mapping collections (iterator of) to joined string. */
final class JoinTagHandler implements Resolver {

    public static JoinTagHandler MODULE$ = new JoinTagHandler();

    private final char[] prefix;

    /**
     * Each element becomes text through ToText before mkString places the separator between
     * elements. For ["a", null, "b"] and "-" the result is "a--b".
     */
    private static String joinArray(Object[] traversable, String separator) {
        final WrappedArray arr = Implicits.wrapRefArray(traversable);
        // null and None become an empty string
        final class ToText extends AbstractFunction implements FunctionMarker {
            @Override
            public Object apply(Object v1) {
                return v1 == null || v1.equals(None.MODULE$) ? "" : v1.toString();
            }

        }
        return Implicits.wrapRefArray((Object[]) arr.map(new ToText(), ArrayBuilders.forTag(ClassTags.MODULE$.apply(String.class)))).mkString(separator);
    }

    @Override
    public final Object resolve(Object value, String query) {
        final String arg = ParseUtil.argumentOf(query, prefix);
        if (arg.isEmpty()) {
            return value;
        } else {
            if (ArrayOps2.isArray(value, 1)) {

                // The argument is the separator itself, so join(, ) puts a comma and a space
                // between elements.
                value = joinArray((Object[]) value, arg);

            } else if (value instanceof Iterable) {
                value = joinArray((Object[]) ((ElementSource) IterableOps.decorateIterable((Iterable) value).asScala()).toArray(ClassTags.MODULE$.objectTag), arg);
            } else if (value instanceof Iterator) {
                // Iterators and Enumerations are read to the end here, so they cannot be iterated
                // again afterwards.
                value = joinArray((Object[]) ((ElementSource) IterableOps.decorateIterator((Iterator) value).asScala()).toArray(ClassTags.MODULE$.objectTag), arg);
            } else if (value instanceof Enumeration) {
                value = joinArray((Object[]) ((ElementSource) IterableOps.decorateEnumeration((Enumeration) value).asScala()).toArray(ClassTags.MODULE$.objectTag), arg);
            } else if (value instanceof Class) {
                Class<?> klass = (Class<?>) value;
                // Only classes whose direct superclass is Enum are joined. Their constants come
                // from the static values() method, invoked with a null target.
                if (klass.getSuperclass() == Enum.class) {
                    Object[] values;
                    try {
                        Method m = klass.getMethod("values");
                        values = (Object[]) m.invoke(null);
                    } catch (Throwable e) {
                        // Reflection failures are rethrown unchanged, without being declared.
                        throw rethrowUnchecked(e);
                    }
                    value = joinArray(values, arg);
                }
            } else if (value instanceof Traversable) {
                Traversable traversable = (Traversable) value;
                value = joinArray((Object[]) traversable.toArray(ClassTags.MODULE$.objectTag), arg);
            } else if (value instanceof ValueHolder) {
                ValueHolder valueHolder = (ValueHolder) value;
                value = joinArray((Object[]) valueHolder.elements().toArray(ClassTags.MODULE$.objectTag), arg);
            }
            return value;
        }
    }

    private JoinTagHandler() {
        prefix = "join(".toCharArray();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
