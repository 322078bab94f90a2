/*
 * Builds a new HashMap with the same keys and each value passed through callback. The source map
 * is left as is, and the result is presized to the source's size.
 */
package hr.fenroria.templater;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import scala.Function1;

final class MapOps {
    /**
     * Iteration follows the HashMap's own order, so callback may see values in any order.
     */
    public static <S, K, V> Map<K, S> mapValues(final HashMap<K, V> map, final Function1<V, S> callback) {
        final Iterator<Map.Entry<K, V>> list = map.entrySet().iterator();
        final Map<K, S> result = new HashMap<K, S>(map.size());
        while (list.hasNext()) {
            final Map.Entry<K, V> next = list.next();
            final S converted = callback.apply(next.getValue());
            result.put(next.getKey(), converted);
        }
        return result;
    }

    public MapOps() {
        instance = this;
    }

    public static MapOps instance;

    static {
        new MapOps();
    }
}
