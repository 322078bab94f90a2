/*
 * True for a formula cell that refers to the captured range.
 */
package hr.fenroria.templater;

final class ColumnMatchPredicate extends AbstractFunction implements Function1 {
   private final CellRange range;

   @Override
   public final Object apply(final Object o) {
      return ((FormulaCell) o).refersTo(this.range);
   }

   public ColumnMatchPredicate(final CellRange range) {
      this.range = range;
   }
}
