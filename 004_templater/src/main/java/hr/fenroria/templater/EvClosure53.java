package hr.fenroria.templater;

final class EvClosure53 extends AbstractFunction implements Mapper {
    private final String[] values;

    @Override
    public final Object apply(Object o) {
        ((SheetProcessor.RowRef) o).setColumnValues(values);
        return UnitValue.value;
    }

    public EvClosure53(String[] values) {
        this.values = values;
        super();
    }
}
