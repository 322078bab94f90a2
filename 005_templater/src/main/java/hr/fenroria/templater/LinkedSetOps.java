/*
 * Filters a java.util LinkedHashSet into a new one, keeping the items the matcher accepts in their
 * original order; the input set is not changed.
 */
package hr.fenroria.templater;

import java.util.LinkedHashSet;

import scala.Function1;
import scala.runtime.BoxesRunTime;

final class LinkedSetOps {
    /**
     * An empty input or no matches gives an empty set, never null.
     */
    public static <T> LinkedHashSet<T> filterSet(final LinkedHashSet<T> set, final Function1<T, Object /* Boolean */> matcher) {
        final LinkedHashSet<T> result = new LinkedHashSet<T>();
        for (T item : set) {
            if (BoxesRunTime.unboxToBoolean(matcher.apply(item)))
                result.add(item);
        }
        return result;
    }
    
    public LinkedSetOps() {
        instance = this;
    }

    public static LinkedSetOps instance;

    static {
        new LinkedSetOps();
    }
}
