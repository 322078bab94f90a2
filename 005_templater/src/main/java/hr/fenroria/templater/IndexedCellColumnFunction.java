/*
 * Maps an indexed cell to its column number, boxed as an Integer so it fits a generic Scala
 * function over cells.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IndexedCellColumnFunction extends AbstractFunction1<CellRange2.IndexedCell, Object> implements Serializable {
   @Override
   public final Object apply(CellRange2.IndexedCell cell) {
      return BoxesRunTime.boxToInteger(cell.column);
   }

   public IndexedCellColumnFunction() {}
}
