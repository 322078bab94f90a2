/*
 * Moves a sqref cell's range by index rows when it lies below the captured range; any other range
 * stays the same, and the call returns unit.
 */
package hr.fenroria.templater;

final class ColumnRemovalCleaner extends AbstractFunction implements Function1 {
   private final CellRange range;
   private final int index;

   @Override
   public final Object apply(final Object o) {
      SqrefCell sqr = (SqrefCell) o;
      if (sqr.range.isBelow(this.range)) {
         sqr.range.moveRows(this.index);
      }
      return UnitValue.value;
   }

   public ColumnRemovalCleaner(final CellRange range, final int index) {
      this.range = range;
      this.index = index;
   }
}
