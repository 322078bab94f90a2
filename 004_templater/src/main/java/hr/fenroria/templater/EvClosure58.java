package hr.fenroria.templater;

import java.util.HashMap;

final class EvClosure58 extends AbstractFunction implements Mapper {
    private final HashMap cache;

    @Override
    public final Object apply(Object o) {
        return (CacheRefBuilder) cache.remove(o);
    }

    public EvClosure58(HashMap cache) {
        this.cache = cache;
        super();
    }
}
