/*
 * Maps a table template to its range field.
 */
package hr.fenroria.templater;

final class RowCellsGetter extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object o) {
      return ((TableTemplate) o).range;
   }
}
