package hr.fenroria.templater;

final class EvClosure56 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        return new ElementKey(((SheetProcessor.RowRef) o).element);
    }

    public EvClosure56() {}
}
