/*
 * Applies a column insertion to a CellRange: a range left of the target in the shared ObjectRef
 * moves right by columnIndex, an overlapping range widens by columnIndex columns, and any other
 * range stays as it is.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class CellRangeColumnInsertUpdater extends AbstractFunction1<CellRange, BoxedUnit> implements Serializable {
   private final ObjectRef elemRef;
   private final int columnIndex;

   @Override
   public final BoxedUnit apply(CellRange cellRange) {
      if(cellRange.range.isLeftOf((CellInfo)this.elemRef.elem)) {
         cellRange.range.moveColumns(this.columnIndex);
      } else if(cellRange.range.overlaps((CellInfo)this.elemRef.elem)) {
         cellRange.range.grow(0, this.columnIndex);
      }
      return BoxedUnit.UNIT;
   }

   public CellRangeColumnInsertUpdater(ObjectRef elemRef, int columnIndex) {
      this.elemRef = elemRef;
      this.columnIndex = columnIndex;
   }
}
