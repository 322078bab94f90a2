/*
 * Applies a column insertion to a sqref cell's range: a range right of the held range moves by
 * index columns, an overlapping one is resized with (0, index), and any other is left as it is.
 */
package hr.fenroria.templater;

final class ColumnInserter extends AbstractFunction implements Function1 {
   private final LazyStringSetHolder holder;
   private final int index;

   @Override
   public final Object apply(final Object o) {
      SqrefCell c = (SqrefCell) o;
      if (c.range.isRightOf((CellRange) this.holder.value)) {
         c.range.moveColumns(this.index);
      } else if (c.range.overlaps((CellRange) this.holder.value)) {
         c.range.resize(0, this.index);
      }

      return UnitValue.value;
   }

   public ColumnInserter(final LazyStringSetHolder holder, final int index) {
      this.holder = holder;
      this.index = index;
   }
}
