/*
 * True for a table template on the held range's sheet, compared as the same object, whose range
 * lies right of that range.
 */
package hr.fenroria.templater;

final class RowSpanMatcher extends AbstractFunction implements Function1 {
   private final LazyStringSetHolder holder;

   @Override
   public final Object apply(final Object o) {
      TableTemplate p = (TableTemplate) o;
      CellRange row = (CellRange)this.holder.value;
      return p.sheetPart == row.sheet && p.range.isRightOf(row);
   }

   public RowSpanMatcher(final LazyStringSetHolder holder) {
      this.holder = holder;
   }
}
