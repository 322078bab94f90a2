/*
 * Lets a RefCell's range be read through the Supplier interface, calling update first only while
 * the cell's dirty flag is set.
 */
package hr.fenroria.templater;

/**
 * Returns range, updating the cell first when it is dirty
 *
 */
final class RefCellRangeSupplier extends Supplier<CellRange.IndexedCell> implements Mapper {
    private final CellReferences.RefCell $outer;

    @Override
    public final Object get() {
        CellReferences.RefCell $outer1 = this.$outer;
        // A clean cell returns its current range without calling update.
        if ($outer1.dirty) {
            $outer1.update();
        }
        return $outer1.range;
    }

    public RefCellRangeSupplier(final CellReferences.RefCell $outer) {
        this.$outer = $outer;
    }
}
