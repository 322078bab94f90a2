/*
 * True for a table template whose sheet part is the very same object as the range's sheet and
 * whose range lies below that range.
 */
package hr.fenroria.templater;

final class RowContainsPredicate extends AbstractFunction implements Function1 {
   private final CellRange range;

   @Override
   public final Object apply(final Object o) {
      TableTemplate row = (TableTemplate) o;
      CellRange other = this.range;
      return row.sheetPart == other.sheet && row.range.isBelow(other);
   }

   public RowContainsPredicate(final CellRange range) {
      this.range = range;
   }
}
