package hr.fenroria.templater;

final class MsClosure60 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object t) {
        return ((TableTemplate.TableInfo) t).part;
    }

    public MsClosure60() {
    }
}
