/*
 * Adjusts the references of one CellFormula relative to a row reference. Ranges below the row are
 * moved with moveRows by columnIndex. The formula's own range instead grows when it overlaps the
 * row, and any change sets dirty.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RowReferenceUpdater extends AbstractFunction1<CellFormula, BoxedUnit> implements Serializable
{
    private final CellRef row;
    private final int columnIndex;

    @Override
    public final Object apply(Object v1) {
        CellFormula cellFormula = (CellFormula)v1;
        RowReferenceUpdater self = this;
        CellRef rowRef = self.row;
        int columnIndex = self.columnIndex;
        CellRef target = rowRef;
        CellFormula formula = cellFormula;
        if(cellFormula.ownFormula.isDefined()) {
            // When the formula's own range lies below the target row, it is shifted by columnIndex
            // rows and the formula is flagged for rewriting.
            if(((CellRef)formula.ownFormula.get()).isBelow(target)) {
                ((CellRef)formula.ownFormula.get()).moveRows(columnIndex);
                formula.dirty = true;
            } else if(!formula.isArray && ((CellRef)formula.ownFormula.get()).overlaps(target)) {
                ((CellRef)formula.ownFormula.get()).growBy(columnIndex, 0);
                formula.dirty = true;
            }
        }
        int index = 0;
        // Each referenced range below the row is moved the same way. Referenced ranges that only
        // overlap the row are left unchanged, unlike the formula's own range.
        while(index < formula.referencedFormulas.length) {
            CellRef ref = formula.referencedFormulas[index];
            index += 1;
            if(ref.isBelow(target)) {
                ref.moveRows(columnIndex);
                formula.dirty = true;
            }
        }
        return BoxedUnit.UNIT;
    }

    public RowReferenceUpdater(CellRef row, int columnIndex) {
        this.row = row;
        this.columnIndex = columnIndex;
    }
}
