/*
 * Updates a formula cell for a row change at the captured range and records it in the outer
 * templater's changedRanges. The shared reference and each plain reference are moved by index rows
 * when below the range, or resized with (index, 0) when overlapping it, and the cell is marked
 * dirty on any change.
 */
package hr.fenroria.templater;

final class ColumnShiftVisitor extends AbstractFunction implements Function1 {
   private final SheetTemplater $outer;
   private final CellRange range$4;
   private final int index$8;

   @Override
   public final Object apply(final Object o) {
      FormulaCell c = (FormulaCell) o;
      // A cell that refers to the range itself is skipped entirely and never recorded.
      if (c.refersTo(this.range$4)) {
         return UnitValue.value;
      } else {
         CellRange cellRange = this.range$4;
         int removedIdx = this.index$8;
         if (c.sharedRef.isDefined()) {
            CellRange shared = (CellRange) c.sharedRef.get();
            if (shared.isBelow(cellRange)) {
               shared.moveRows(removedIdx);
               c.dirty = true;
            } else if (shared.overlaps(cellRange)) {
               shared.resize(removedIdx, 0);
               c.dirty = true;
            }
         }

         CellRange[] references = c.references;
         int refCount = references.length;

         for(int i = 0; i < refCount; ++i) {
            CellRange ref = references[i];
            if (ref.isBelow(cellRange)) {
               ref.moveRows(removedIdx);
               c.dirty = true;
            } else if (ref.overlaps(cellRange)) {
               ref.resize(removedIdx, 0);
               c.dirty = true;
            }
         }

         // The cell is recorded even when none of its references changed, and the result of add is
         // returned.
         return this.$outer.changedRanges.add(c);
      }
   }

   public ColumnShiftVisitor(final SheetTemplater $outer, final CellRange range$4, final int index$8) {
      // A null outer templater raises a NullPointerException before any field is set.
      if ($outer == null) {
         throw null;
      } else {
         this.$outer = $outer;
         this.range$4 = range$4;
         this.index$8 = index$8;
      }
   }
}
