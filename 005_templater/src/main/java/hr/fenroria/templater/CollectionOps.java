/*
 * Iterator-based counterparts of the ListOps loops for any java.util Collection, visiting elements
 * in the collection's own iteration order and unboxing matcher results through BoxesRunTime. A
 * static instance is created when the class loads.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import scala.Function1;
import scala.runtime.BoxesRunTime;

final class CollectionOps {
    public static <R, T> void forEachItem(final Collection<T> list, final Function1<T, R> callback) {
        for (T t : list) {
            callback.apply(t);
        }
    }

    /**
     * Stops at the first match; an empty collection gives false.
     */
    public static <T> boolean anyMatches(final Collection<T> list, final Function1<T, Object /* Boolean */> matcher) {
        boolean res = false;
        final Iterator<T> iter = list.iterator();
        while (!res && iter.hasNext())
            res = BoxesRunTime.unboxToBoolean(matcher.apply(iter.next()));
        return res;
    }

    /**
     * Returns Some of the first accepted element and stops there, or None when nothing matches,
     * including on an empty collection.
     */
    public static <T> scala.Option<T> findFirst(final Collection<T> list, final Function1<T, Object /* Boolean */> matcher) {
        final Iterator<T> iter = list.iterator();
        scala.Option<T> result = (scala.Option) scala.None$.MODULE$;
        while (result.isEmpty() && iter.hasNext()) {
            final T next = iter.next();
            if (BoxesRunTime.unboxToBoolean(matcher.apply(next)))
                result = new scala.Some(next);
        }
        return result;
    }

    /**
     * Appends to result without clearing it, so earlier contents stay in place.
     */
    public static <T> void filterInto(final Collection<T> list, final Function1<T, Object /* Boolean */> matcher, final ArrayList<T> result) {
        for (T item : list) {
            if (BoxesRunTime.unboxToBoolean(matcher.apply(item)))
                result.add(item);
        }
    }

    public CollectionOps() {
        instance = this;
    }

    public static CollectionOps instance;

    static {
        new CollectionOps();
    }
}
