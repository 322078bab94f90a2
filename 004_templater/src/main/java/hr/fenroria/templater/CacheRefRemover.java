/*
 * Removes the entry stored under a builder's own key from the shared cache map and returns the
 * removed value, or null if there was none.
 */
package hr.fenroria.templater;

import java.util.HashMap;

final class CacheRefRemover extends AbstractFunction implements Mapper {
    private final HashMap cache;

    @Override
    public final Object apply(Object o) {
        CacheRefBuilder ref = (CacheRefBuilder) o;
        return (CacheRefBuilder) cache.remove(ref.key);
    }

    public CacheRefRemover(HashMap cache) {
        super();
        this.cache = cache;
    }
}
