/*
 * Shifts the column references of one formula cell by a fixed amount, measured against an anchor
 * range read from the holder. The shared-formula range is checked first, then every entry in the
 * cell's references array. A range lying right of the anchor is moved by the amount. A range that
 * overlaps the anchor is resized instead. Any change sets the cell's dirty flag.
 */
package hr.fenroria.templater;

final class FormulaColumnRefShifter extends AbstractFunction implements Mapper {
    private final LazyStringSetHolder holder;
    private final int amount;

    @Override
    public final Object apply(Object o) {
        FormulaCell input = (FormulaCell) o;
        FormulaColumnRefShifter self = this;
        // The holder's value is read again on every call and must be a CellRange at that time, or
        // the cast fails.
        CellRange range = (CellRange) self.holder.value;
        int amount = self.amount;
        CellRange anchor = range;
        FormulaCell cell = input;
        if (input.sharedRef.isShared()) {
            CellRange sharedRange;
            // Right-of is tested before overlap, so a range right of the anchor is only moved and
            // never also resized.
            if ((sharedRange = cell.sharedRef.getRange()).isRightOf(anchor)) {
                sharedRange.moveColumns(amount);
                cell.dirty = true;
            } else if (sharedRange.overlaps(anchor)) {
                // Resized by zero rows and the amount in columns; for example, with amount 2 an
                // overlapping range grows by two columns.
                sharedRange.resize(0, amount);
                cell.dirty = true;
            }
        }
        int index = 0;
        while (index < cell.references.length) {
            CellRange reference = cell.references[index];
            index++;
            // Same rule as for the shared range; continue skips the overlap test once a reference
            // has been moved.
            if (reference.isRightOf(anchor)) {
                reference.moveColumns(amount);
                cell.dirty = true;
                continue;
            }
            if (reference.overlaps(anchor)) {
                reference.resize(0, amount);
                cell.dirty = true;
            }
        }
        // The result carries no data; callers use this function only for its effect on the cell.
        return UnitValue.value;
    }

    public FormulaColumnRefShifter(LazyStringSetHolder holder, int amount) {
        super();
        this.holder = holder;
        this.amount = amount;
    }
}
