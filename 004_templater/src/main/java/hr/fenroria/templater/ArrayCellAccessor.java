/*
 * Supplies cell values from an array of row arrays, reading element c of the row array at index r
 * through ScalaRunTime array access.
 */
package hr.fenroria.templater;

final class ArrayCellAccessor implements SheetTemplater.CellValueSource {
   private final Object[] values;

   @Override
   public final Object valueAt(final int r, final int c) {
      return ScalaRunTime$.array_apply(this.values[r], c);
   }

   public ArrayCellAccessor(final Object[] values) {
      this.values = values;
   }
}
