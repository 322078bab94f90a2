/*
 * Computes a range's area as column count times row count. For example, a range of 3 columns and 4
 * rows gives 12.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CellAreaFunction extends AbstractFunction1<CellRange2, Object> implements Serializable {
   @Override
   public final Object apply(CellRange2 c) {
      return BoxesRunTime.boxToInteger(c.columnCount() * c.rowCount());
   }

   public CellAreaFunction() {}
}
