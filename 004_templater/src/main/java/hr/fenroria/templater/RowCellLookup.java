/*
 * True for a table template whose range overlaps the captured range.
 */
package hr.fenroria.templater;

final class RowCellLookup extends AbstractFunction implements Function1 {
   private final CellRange range;

   @Override
   public final Object apply(final Object o) {
      return ((TableTemplate) o).range.overlaps(this.range);
   }

   public RowCellLookup(final CellRange range) {
      this.range = range;
   }
}
