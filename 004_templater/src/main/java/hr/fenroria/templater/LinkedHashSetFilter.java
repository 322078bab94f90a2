/*
 * Builds a new insertion-ordered set with only the items whose predicate result converts to true
 * through DefaultUnprocessedHandler.toBoolean. The input set is only read.
 */
package hr.fenroria.templater;

import java.util.LinkedHashSet;

/** Filters {@link LinkedHashSet}. */
final class LinkedHashSetFilter {

    /**
     * Set when the class loads. The public constructor also reassigns it, so the most recently
     * built instance is the one held here.
     */
    public static LinkedHashSetFilter MODULE$ = new LinkedHashSetFilter();

    public static <T> LinkedHashSet<T> filter(LinkedHashSet<T> vector, Transformer2<T, Object> predicate) {
        LinkedHashSet<T> filtered = new LinkedHashSet<T>();
        for (T item: vector) {
            if (DefaultUnprocessedHandler.toBoolean(predicate.apply(item))) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    public LinkedHashSetFilter() {
        MODULE$ = this;
    }

}
