/*
 * Static helpers that walk a java.util.Set with Scala Function1 callbacks: one runs a function on
 * every element for its side effects, and one uses the function as a predicate.
 */
package hr.fenroria.templater;

import java.util.Iterator;
import java.util.Set;

import scala.Function1;
import scala.runtime.BoxesRunTime;

final class SetUtil {

    public static SetUtil instance = new SetUtil();

    public static <R, T> void forEach(Set<T> set, Function1<T, R> func) {
        Iterator<T> iterator = set.iterator();
        while (iterator.hasNext()) {
            func.apply(iterator.next());
        }
    }

    /**
     * Stops at the first element whose result unboxes to true, so later elements are never tested;
     * an empty set yields false.
     */
    public static <T> boolean anyMatch(Set<T> set, Function1<T, Object> func) {
        boolean found = false;
        Iterator<T> iterator = set.iterator();
        while (!found && iterator.hasNext()) {
            found = BoxesRunTime.unboxToBoolean(func.apply(iterator.next()));
        }
        return found;
    }

}
