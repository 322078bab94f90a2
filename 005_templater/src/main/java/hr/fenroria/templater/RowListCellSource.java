/*
 * Serves cell values from a list of row lists: valueAt returns the column-th item of the row-th
 * list, both zero-based.
 */
package hr.fenroria.templater;

import scala.collection.LinearSeqOptimized;
import scala.collection.immutable.List;

final class RowListCellSource implements SheetTemplater.CellSource {
   private final List rows;

   @Override
   public final Object valueAt(int row, int column) {
      return ((LinearSeqOptimized)this.rows.apply(row)).apply(column);
   }

   public RowListCellSource(List rows) {
      this.rows = rows;
   }
}
