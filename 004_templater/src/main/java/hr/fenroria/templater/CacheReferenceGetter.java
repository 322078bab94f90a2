/*
 * Maps a cache reference builder to its reference field, returning the field itself.
 */
package hr.fenroria.templater;

final class CacheReferenceGetter extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        return ((CacheRefBuilder) v1).reference;
    }

    public CacheReferenceGetter()
    {
    }
}
