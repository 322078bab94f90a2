/*
 * Updates a formula cell for a row change at the captured range, and marks the cell dirty whenever
 * one of its references changes.
 */
package hr.fenroria.templater;

final class ColumnRemovalVisitor extends AbstractFunction implements Function1 {
   private final CellRange range;
   private final int index;

   @Override
   public final Object apply(final Object o) {
      FormulaCell c = (FormulaCell) o;
      CellRange cellRange = this.range;
      int removedIdx = this.index;
      // A shared reference below the range moves by index rows, while one overlapping the range is
      // resized with (index, 0).
      if (c.sharedRef.isDefined()) {
         if (((CellRange) c.sharedRef.get()).isBelow(cellRange)) {
            ((CellRange) c.sharedRef.get()).moveRows(removedIdx);
            c.dirty = true;
         } else if (((CellRange) c.sharedRef.get()).overlaps(cellRange)) {
            ((CellRange) c.sharedRef.get()).resize(removedIdx, 0);
            c.dirty = true;
         }
      }

      CellRange[] references = c.references;
      int refCount = references.length;

      // A plain reference is only moved when it lies below the range; an overlapping plain
      // reference keeps its size here.
      for(int i = 0; i < refCount; ++i) {
         CellRange ref = references[i];
         if (ref.isBelow(cellRange)) {
            ref.moveRows(removedIdx);
            c.dirty = true;
         }
      }

      return UnitValue.value;
   }

   public ColumnRemovalVisitor(final CellRange range, final int index) {
      this.range = range;
      this.index = index;
   }
}
