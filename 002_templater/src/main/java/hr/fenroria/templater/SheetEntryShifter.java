/*
 * Shifts a sheet's reference entries that fall inside the range held in an ObjectRef. An entry is
 * moved by the shift when its bounds' wholeRow is past the range's startColIndex and its
 * columnNameTable lies in the range's rows.
 */
package hr.fenroria.templater;

import hr.fenroria.templater.SheetRefIndex.RangeRef;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class SheetEntryShifter extends AbstractFunction1<SheetRefIndex, BoxedUnit> implements Serializable {
    private final ObjectRef rangeRef;
    private final int shift;

    @Override
    public final BoxedUnit apply(SheetRefIndex sheet) {
        ObjectRef rangeRef = this.rangeRef;
        int shift = this.shift;
        // One below startRow, so the row test includes it. Example: startRow 5 and endRow 9 give
        // start 4, and entries with columnNameTable 4 to 8 qualify.
        int start = ((CellRef) rangeRef.elem).startRow - 1;
        int i = 0;
        while (i < sheet.entries.size()) {
            RangeRef ref = (RangeRef) sheet.entries.get(i);
            i++;
            if (ref.bounds.wholeRow > ((CellRef) rangeRef.elem).startColIndex && ref.bounds.columnNameTable >= start && ref.bounds.columnNameTable < ((CellRef) rangeRef.elem).endRow) {
                // Only the second coordinate is shifted; entries outside the window keep their
                // position.
                ref.shift(0, shift);
            }
        }
        return BoxedUnit.UNIT;
    }

    public SheetEntryShifter(ObjectRef rangeRef, int shift) {
        super();
        this.rangeRef = rangeRef;
        this.shift = shift;
    }
}
