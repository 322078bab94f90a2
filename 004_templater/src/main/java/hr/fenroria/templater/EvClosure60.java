package hr.fenroria.templater;

final class EvClosure60 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        return ((CacheRefBuilder) o).range;
    }

    public EvClosure60() {}
}
