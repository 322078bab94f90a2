/*
 * Set versions of forEach and any. forEach runs f on every element and ignores its results; any
 * returns true once one predicate result converts to true.
 */
package hr.fenroria.templater;

import java.util.Iterator;
import java.util.Set;

/** Some set utilities. */
final class SetOps {

    public static SetOps MODULE$ = new SetOps();

    public static <R, T> void forEach(Set<T> list, Transformer2<T, R> f) {
        for (T item: list) {
            f.apply(item);
        }
    }

    public static <T> boolean any(Set<T> list, Transformer2<T, Object> predicate) {
        Iterator<T> it = list.iterator();
        boolean res = false;

        // Short-circuits, so elements after the first match are not tested. An empty set gives
        // false.
        while (!res && it.hasNext()) {
            res = DefaultUnprocessedHandler.toBoolean(predicate.apply(it.next()));
        }
        return res;
    }

    public SetOps() {
        MODULE$ = this;
    }

}
