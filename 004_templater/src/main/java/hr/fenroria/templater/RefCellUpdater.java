/*
 * Exposes RefCell.update through both run and call.
 */
package hr.fenroria.templater;

final class RefCellUpdater extends AbstractRunnable implements Mapper {
    private CellReferences.RefCell $outer;

    @Override
    public final void run() {
        $outer.update();
    }

    @Override
    public final Object call() {
        // call does the same work as run, but returns UnitValue.VALUE because it must return an
        // Object.
        $outer.update();
        return UnitValue.VALUE;
    }

    public RefCellUpdater(final CellReferences.RefCell $outer) {
        this.$outer = $outer;
    }
}
