/*
 * Collapses a tag together with the tags nested under it for the query "collapse-nested".
 * Emptiness is tested as in CollapseTagHandler: None or null, empty arrays, iterables, iterators,
 * enumerations, Traversables and ValueHolders, enum Classes with no constants, empty strings, and
 * Boolean true. resizeMatching then collects the nested tag names and resizes them, along with the
 * tag, to 0. Other values, and other queries, give false.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;

/** Removes tag and any nested tags if the current tag value is empty. */
final class CollapseNestedTagHandler implements ValueMatcher {

    public static CollapseNestedTagHandler MODULE$ = new CollapseNestedTagHandler();

    final private char[] prefix;

    /**
     * Nested tags are found by name. For tag "order" the key is "order.", so "order.items" and
     * "order.total" are included while "orderDate" is not. The tag itself is appended last, and
     * the whole array goes to a single resize call with count 0.
     */
    private static boolean resizeMatching(final String tag, final ITemplater templater) throws IOException, InterruptedException {
        final String keyMatch = new TextBuilder().append(tag).append(".").toString();
        // selects the tags nested under the current tag
        final class NestedTagFilter extends AbstractFunction implements FunctionMarker {

            @Override
            public Object apply(Object v1) {
                // Runs once for each name returned by templater.tags().
                return ((String) v1).startsWith(keyMatch);
            }

        }
        final String[] keysToRemove = (String[]) Implicits.wrapRefArray((Object[]) Implicits.wrapRefArray(templater.tags()).filter(new NestedTagFilter())).appended(tag, ClassTags.MODULE$.apply(String.class));
        return templater.resize(keysToRemove, 0);
    }

    @Override
    public final boolean matches(Object value, String query, String tag, ITemplater templater) {
        try {
            if (Names.equalsName(query, prefix)) {
                if (None.MODULE$.equals(value) || value == null) {
                    return resizeMatching(tag, templater);
                } else if (ArrayOps2.isArray(value, 1) && ArrayOps2.arrayLength(value) == 0) {
                    return resizeMatching(tag, templater);
                } else if (value instanceof Iterable && !((Iterable) value).iterator().hasNext()) {
                    return resizeMatching(tag, templater);
                } else if (value instanceof Iterator && !((Iterator) value).hasNext()) {
                    return resizeMatching(tag, templater);
                } else if (value instanceof Enumeration && !((Enumeration) value).hasMoreElements()) {
                    return resizeMatching(tag, templater);
                } else if (value instanceof Class) {
                    Class<?> klass = (Class<?>) value;
                    // Enum constants come from the static values() method. An enum with constants
                    // falls through to the final false.
                    if (klass.getSuperclass() == Enum.class) {
                        Method m = klass.getMethod("values");
                        Object[] res = (Object[]) m.invoke(null);
                        int length = res.length;
                        if (length == 0) {
                            return resizeMatching(tag, templater);
                        }
                    }
                } else if (value instanceof Traversable
                        && ((Traversable) value).isEmpty()) {
                    return resizeMatching(tag, templater);
                } else if (value instanceof ValueHolder
                        && ((ValueHolder) value).elements().isEmpty()) {
                    return resizeMatching(tag, templater);
                } else if (value instanceof String
                        && ((String) value).isEmpty()) {
                    return resizeMatching(tag, templater);
                } else if (value instanceof Boolean
                        && DefaultUnprocessedHandler.toBoolean(value)) {
                    return resizeMatching(tag, templater);
                }
                return false;
            } else {
                return false;
            }
        } catch (Throwable e) {
            // IOException, InterruptedException and reflection failures are rethrown unchanged,
            // without being declared.
            throw rethrowUnchecked(e);
        }
    }

    private CollapseNestedTagHandler() {
        prefix = "collapse-nested".toCharArray();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
