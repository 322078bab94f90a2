package hr.fenroria.templater;

final class MsClosure6 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object t) {
        ((DocumentTemplater) t).process();
        return UnitValue.VALUE;
    }

    public MsClosure6() {
    }
}
