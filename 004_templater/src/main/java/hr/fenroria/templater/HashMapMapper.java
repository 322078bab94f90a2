/*
 * Copies a HashMap into a new HashMap with the same keys and each value replaced by mapVal's
 * result. The source map is not changed.
 */
package hr.fenroria.templater;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Maps {@link HashMap} values to new map of same keys and different values. */
final class HashMapMapper {

    public static HashMapMapper MODULE$ = new HashMapMapper();

    public static <S, K, V> Map<K, S> mapValues(HashMap<K, V> source, Transformer2<V, S> mapVal) {
        Iterator<Map.Entry<K, V>> i = source.entrySet().iterator();
        // Sized from the source entry count. mapVal runs exactly once per entry, in the source's
        // iteration order.
        Map<K, S> target = new HashMap<K, S>(source.size());
        while (i.hasNext()) {
            Map.Entry<K, V> e = i.next();
            target.put(e.getKey(), mapVal.apply(e.getValue()));
        }
        return target;
    }

    public HashMapMapper() {
        MODULE$ = this;
    }

}
