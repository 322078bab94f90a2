/*
 * Function applied to each CellFormula when a range, read from a shared ObjectRef, gains columns.
 * The formula's own reference and each referenced range are moved if they lie above the target
 * range, or grown at their end if they overlap it. Any change sets the formula's dirty flag.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class FormulaColumnShifter extends AbstractFunction1<CellFormula, BoxedUnit> implements Serializable {
    private final ObjectRef rangeRef;
    private final int shift;

    @Override
    public final BoxedUnit apply(CellFormula formula) {
        // The range is read from the reference cell once per call, so every reference of this
        // formula is compared against the same target.
        CellRef ref = (CellRef) this.rangeRef.elem;
        int shift = this.shift;
        // range keeps the target because ref is reused below for each reference being adjusted.
        CellRef range = ref;
        if (formula.ownFormula.isDefined()) {
            ref = (CellRef) formula.ownFormula.get();
            if (ref.isAbove(range)) {
                ref.moveColumns(shift);
                formula.dirty = true;
            } else if (ref.overlaps(range)) {
                ref.growBy(0, shift);
                formula.dirty = true;
            }
        }
        // Referenced ranges are adjusted in place in the array, and each uses the same
        // move-or-grow rule as the own reference.
        int i = 0;
        while (i < formula.referencedFormulas.length) {
            ref = formula.referencedFormulas[i];
            i++;
            if (ref.isAbove(range)) {
                ref.moveColumns(shift);
                formula.dirty = true;
            } else if (ref.overlaps(range)) {
                ref.growBy(0, shift);
                formula.dirty = true;
            }
        }
        return BoxedUnit.UNIT;
    }

    public FormulaColumnShifter(ObjectRef rangeRef, int shift) {
        super();
        this.rangeRef = rangeRef;
        this.shift = shift;
    }
}
