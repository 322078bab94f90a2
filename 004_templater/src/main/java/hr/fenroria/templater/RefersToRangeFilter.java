/*
 * Predicate over formula cells that asks each cell whether it refers to the range in a shared
 * holder, reading the holder's value again on every call.
 */
package hr.fenroria.templater;

final class RefersToRangeFilter extends AbstractFunction implements Mapper {
    private final LazyStringSetHolder holder;

    @Override
    public final Object apply(Object o) {
        return ((FormulaCell) o).refersTo((CellRange) holder.value);
    }

    public RefersToRangeFilter(LazyStringSetHolder holder) {
        super();
        this.holder = holder;
    }
}
