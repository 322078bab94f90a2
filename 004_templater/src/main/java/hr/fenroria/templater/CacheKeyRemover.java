/*
 * Removes the given key from the shared cache map and returns the builder that was stored there,
 * or null when the key was absent.
 */
package hr.fenroria.templater;

import java.util.HashMap;

final class CacheKeyRemover extends AbstractFunction implements Mapper {
    private final HashMap cache;

    @Override
    public final Object apply(Object o) {
        return (CacheRefBuilder) cache.remove(o);
    }

    public CacheKeyRemover(HashMap cache) {
        super();
        this.cache = cache;
    }
}
