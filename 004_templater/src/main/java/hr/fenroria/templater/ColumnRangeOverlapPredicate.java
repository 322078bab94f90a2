/*
 * True when the column element's min attribute is at most the held range's end column plus one and
 * the entry's index is at least that value; with end column 4 the bound is 5.
 */
package hr.fenroria.templater;

final class ColumnRangeOverlapPredicate extends AbstractFunction implements Function1 {
   private final LazyStringSetHolder holder;

   @Override
   public final Object apply(final Object o) {
      ColumnInfo c = (ColumnInfo) o;
      return DomUtil$.parseInt(c.element.getAttribute("min")) <= ((CellRange)this.holder.value).endColumnIndex + 1 && c.index >= ((CellRange)this.holder.value).endColumnIndex + 1;
   }

   public ColumnRangeOverlapPredicate(final LazyStringSetHolder holder) {
      this.holder = holder;
   }
}
