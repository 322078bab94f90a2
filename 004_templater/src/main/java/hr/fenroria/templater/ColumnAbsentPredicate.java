/*
 * True for a formula cell that does not refer to the range in the shared holder, whose value is
 * read at each call.
 */
package hr.fenroria.templater;

final class ColumnAbsentPredicate extends AbstractFunction implements Function1 {
   private final LazyStringSetHolder holder;

   @Override
   public final Object apply(final Object o) {
      return !((FormulaCell) o).refersTo((CellRange) this.holder.value);
   }

   public ColumnAbsentPredicate(final LazyStringSetHolder holder) {
      this.holder = holder;
   }
}
