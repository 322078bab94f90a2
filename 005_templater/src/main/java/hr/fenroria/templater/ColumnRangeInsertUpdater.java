/*
 * Adjusts a column's tracked range for columnIndex columns inserted at the cell held in the shared
 * ObjectRef, reading that cell on each call.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class ColumnRangeInsertUpdater extends AbstractFunction1<ColumnInfo, BoxedUnit> implements Serializable {
   private final ObjectRef elemRef;
   private final int columnIndex;

   @Override
   public final BoxedUnit apply(ColumnInfo columnInfo) {
      // A column left of the target is shifted and marked dirty so the change is written back.
      if(columnInfo.column.isLeftOf((CellInfo)this.elemRef.elem)) {
         columnInfo.dirty = true;
         columnInfo.column.moveColumns(this.columnIndex);
      } else if(columnInfo.column.overlaps((CellInfo)this.elemRef.elem) || ((CellInfo)this.elemRef.elem).isWithin(columnInfo.column)) {
         // An overlapping column, or one the target lies within, widens; in every other case
         // nothing changes.
         columnInfo.addRange(0, this.columnIndex);
      }
      return BoxedUnit.UNIT;
   }

   public ColumnRangeInsertUpdater(ObjectRef elemRef, int columnIndex) {
      this.elemRef = elemRef;
      this.columnIndex = columnIndex;
   }
}
