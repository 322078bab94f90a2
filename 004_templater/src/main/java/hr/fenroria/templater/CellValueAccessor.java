/*
 * Maps a cell range to the string that its formatReference method produces.
 */
package hr.fenroria.templater;

final class CellValueAccessor extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object o) {
      return ((CellRange) o).formatReference();
   }
}
