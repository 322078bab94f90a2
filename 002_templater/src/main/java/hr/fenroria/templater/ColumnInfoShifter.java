/*
 * Function applied to each ColumnInfo when a range, read from a shared ObjectRef, gains columns.
 * An entry lying above that range is moved by the shift and marked changed. An entry that only
 * partly overlaps it is grown at its end instead.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class ColumnInfoShifter extends AbstractFunction1<ColumnInfo, BoxedUnit> implements Serializable {
    /**
     * Mutable reference cell read at each call, so the function sees whatever range the cell holds
     * at that moment.
     */
    private final ObjectRef rangeRef;
    private final int shift;

    @Override
    public final BoxedUnit apply(ColumnInfo colInfo) {
        if (colInfo.range.isAbove((CellRef) this.rangeRef.elem)) {
            colInfo.changed = true;
            colInfo.range.moveColumns(this.shift);
        } else if (colInfo.range.overlaps((CellRef) this.rangeRef.elem) && !((CellRef) this.rangeRef.elem).containsRange(colInfo.range)) {
            colInfo.growBy(0, this.shift);
        }
        return BoxedUnit.UNIT;
    }

    public ColumnInfoShifter(ObjectRef rangeRef, int shift) {
        super();
        this.rangeRef = rangeRef;
        this.shift = shift;
    }
}
