/*
 * Helpers that walk any Collection once through its iterator, in iteration order. Predicate
 * results are Objects, converted through DefaultUnprocessedHandler.toBoolean.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** Some collection utilities. */
final class CollectionOps {

    public static CollectionOps MODULE$ = new CollectionOps();

    /**
     * Runs f on every item for its side effects and drops what f returns.
     */
    public static <R, T> void forEach(Collection<T> collection, Transformer2<T, R> f) {
        for (T item : collection) {
            f.apply(item);
        }
    }

    /**
     * Stops at the first item whose predicate converts to true, so later items are never passed to
     * the predicate. An empty collection gives false.
     */
    public static <T> boolean any(Collection<T> list, Transformer2<T, Object> predicate) {
        Iterator<T> it = list.iterator();
        boolean res = false;

        while (!res && it.hasNext()) {
            res = DefaultUnprocessedHandler.toBoolean(predicate.apply(it.next()));
        }
        return res;
    }

    /**
     * Returns a Box around the first matching item, or None.MODULE$ when nothing matches or the
     * collection is empty. The loop ends as soon as item is filled.
     */
    public static <T> Optional<T> first(Collection<T> list, Transformer2<T, Object> predicate) {
        Iterator<T> scanForItem = list.iterator();
        Optional item = None.MODULE$;
        while (item.isEmpty() && scanForItem.hasNext()) {
            T qItem = scanForItem.next();
            if (DefaultUnprocessedHandler.toBoolean(predicate.apply(qItem))) {
                item = new Box<T>(qItem);
            }
        }
        return item;
    }

    /**
     * Appends matches to the caller's buffer after whatever it already holds, in iteration order.
     */
    public static <T> void filterInto(Collection<T> list, Transformer2<T, Object> predicate, ArrayList<T> buffer) {
        for (T item : list) {
            if (DefaultUnprocessedHandler.toBoolean(predicate.apply(item))) {
                buffer.add(item);
            }
        }
    }

    public CollectionOps() {
        MODULE$ = this;
    }

}
