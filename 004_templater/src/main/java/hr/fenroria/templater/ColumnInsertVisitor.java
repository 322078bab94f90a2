/*
 * Updates a cache reference builder for a column insertion at the held range. Builders lying right
 * of the range move by index columns and are marked dirty. Overlapping builders that do not
 * contain the range's indexed cell are resized with (0, index) and are not marked dirty. Any other
 * builder stays unchanged.
 */
package hr.fenroria.templater;

final class ColumnInsertVisitor extends AbstractFunction implements Function1 {
   private final LazyStringSetHolder holder;
   private final int index;

   @Override
   public final Object apply(final Object o) {
      CacheRefBuilder c = (CacheRefBuilder) o;
      if (c.ranges.isRightOf((CellRange)this.holder.value)) {
         c.dirty = true;
         c.ranges.moveColumns(this.index);
      } else if (c.ranges.overlaps((CellRange)this.holder.value) && !((CellRange)this.holder.value).containsIndexedCell(c.ranges)) {
         c.resize(0, this.index);
      }

      return UnitValue.value;
   }

   public ColumnInsertVisitor(final LazyStringSetHolder holder, final int index) {
      this.holder = holder;
      this.index = index;
   }
}
