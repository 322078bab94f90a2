package hr.fenroria.templater;

final class EvClosure64 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        return UnitValue.value;
    }

    public EvClosure64() {}
}
