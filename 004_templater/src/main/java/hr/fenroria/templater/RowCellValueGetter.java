/*
 * Maps a template cell to the name held by its cellInfo.
 */
package hr.fenroria.templater;

final class RowCellValueGetter extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object o) {
      return ((TemplateCell) o).cellInfo.getName();
   }
}
