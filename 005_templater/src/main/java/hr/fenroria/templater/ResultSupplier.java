/*
 * Deferred supplier of a tracked reference's IndexedCell position. When the modified flag is
 * clear, the position is returned without calling commit.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

// Commits pending changes before returning the position.
final class ResultSupplier extends AbstractFunction0<CellRange2.IndexedCell> implements Serializable {
    private final RefTracker.TrackedRef handle;

    @Override
    public final Object apply() {
        RefTracker.TrackedRef tracked;
        if ((tracked = this.handle).modified) {
            tracked.commit();
        }
        return tracked.position;
    }

    public ResultSupplier(RefTracker.TrackedRef handle) {
        this.handle = handle;
    }
}
