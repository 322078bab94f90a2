/*
 * Moves a table's range by count rows and then refreshes its auto filter; a zero or negative count
 * leaves the table untouched, so tables only ever shift forward.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SlotShifter extends AbstractFunction1<SheetTable, BoxedUnit> implements Serializable {
    private final int count;

    public SlotShifter(int count) {
        this.count = count;
    }

    @Override
    public final BoxedUnit apply(SheetTable table) {
        if (this.count > 0) {
            table.tableRange.moveRows(this.count);
            table.updateAutoFilter();
        }
        return BoxedUnit.UNIT;
    }
}
