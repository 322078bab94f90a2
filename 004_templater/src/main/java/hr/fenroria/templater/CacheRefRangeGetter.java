/*
 * Maps a cache reference builder to its range field.
 */
package hr.fenroria.templater;

final class CacheRefRangeGetter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        return ((CacheRefBuilder) o).range;
    }

    public CacheRefRangeGetter() {}
}
