/*
 * Maps a SheetTable to its tableRange field, returning that same CellInfo object.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class BindingSpanGetter extends AbstractFunction1<SheetTable, CellInfo> implements Serializable {
    @Override
    public final CellInfo apply(SheetTable table) {
        return table.tableRange;
    }

    public BindingSpanGetter() {
    }
}
