package hr.fenroria.templater;

final class MsClosure32 extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        return ((CacheRefBuilder) v1).reference;
    }

    public MsClosure32()
    {
    }
}
