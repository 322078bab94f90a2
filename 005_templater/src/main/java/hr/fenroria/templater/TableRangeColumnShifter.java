/*
 * Moves a row's table range right by count columns and refreshes its auto filter; a count of zero
 * or less changes nothing.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class TableRangeColumnShifter extends AbstractFunction1<RowInfo, BoxedUnit> implements Serializable {
   private final int count;

   @Override
   public final BoxedUnit apply(RowInfo row) {
      int i = this.count;
      if(i > 0) {
         row.tableRange.moveColumns(i);
         row.updateAutoFilter();
      }
      return BoxedUnit.UNIT;
   }

   public TableRangeColumnShifter(int count) {
      this.count = count;
   }
}
