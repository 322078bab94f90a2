/*
 * Maps a ColumnInfo to the CellInfo range held in its column field.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ColumnRangeGetter extends AbstractFunction1<ColumnInfo, CellInfo> implements Serializable {
   @Override
   public final CellInfo apply(ColumnInfo columnInfo) {
      return columnInfo.column;
   }

   public ColumnRangeGetter() {
   }
}
