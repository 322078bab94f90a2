/*
 * Extracts the CellInfo range from a ColumnInfo's column field, the same mapping as ColumnRangeGetter.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ColumnRangeGetter2 extends AbstractFunction1<ColumnInfo, CellInfo> implements Serializable {
   @Override
   public final CellInfo apply(ColumnInfo columnInfo) {
      return columnInfo.column;
   }

   public ColumnRangeGetter2() {
   }
}
