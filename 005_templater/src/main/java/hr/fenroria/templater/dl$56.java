/*
 * Extracts the CellInfo range from a ColumnInfo's column field, the same mapping as dl$40.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class dl$56 extends AbstractFunction1<ColumnInfo, CellInfo> implements Serializable {
   @Override
   public final CellInfo apply(ColumnInfo columnInfo) {
      return columnInfo.column;
   }

   public dl$56() {
   }
}
