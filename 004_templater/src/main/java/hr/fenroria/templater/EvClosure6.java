package hr.fenroria.templater;

final class EvClosure6 extends AbstractFunction implements Mapper {
    private final LazyStringSetHolder holder;

    @Override
    public final Object apply(Object o) {
        return ((FormulaCell) o).refersTo((CellRange) holder.value);
    }

    public EvClosure6(LazyStringSetHolder holder) {
        this.holder = holder;
        super();
    }
}
