/*
 * Moves each match's reference by shift rows when it lies on the given sheet, starts within the
 * row window and starts within the range's columns, and then flags the renderer as changed.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class MovedRefShifter extends AbstractFunction1<SheetRenderer.Match, BoxedUnit> implements Serializable {
    @Override
    public final BoxedUnit apply(SheetRenderer.Match mt)
    {
        CellRange ref = mt.ref;
        // Sheets compare by identity, and both row and column bounds are inclusive. Example: with
        // minRow 5, toRow 10 and columns 1 to 3, a ref starting at row 7, column 2 moves, but one
        // at row 4 does not.
        if (mt.sheet == this.sheet && ref.startRow >= this.minRow && ref.startRow <= this.toRow
                && ref.startColIndex <= this.range.endColIndex && ref.startColIndex >= this.range.startColIndex) {
            ref.moveRows(this.shift);
            this.renderer.changed = true;
        }
        return BoxedUnit.UNIT;
    }

    public MovedRefShifter(SheetRenderer renderer, TemplateSource sheet, CellRange range, int toRow, int shift, int minRow) {
        this.renderer = renderer;
        this.sheet = sheet;
        this.range = range;
        this.toRow = toRow;
        this.shift = shift;
        this.minRow = minRow;
    }
    private final SheetRenderer renderer;
    private final TemplateSource sheet;
    private final CellRange range;
    private final int toRow;
    private final int shift;
    private final int minRow;
}
