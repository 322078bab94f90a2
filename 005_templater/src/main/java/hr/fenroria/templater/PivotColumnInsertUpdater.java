/*
 * Updates a pivot table's main and secondary references for columnIndex columns inserted at the
 * cell in the shared ObjectRef, leaving formulas untouched. Ranges left of the target move right
 * by columnIndex, and ranges overlapping it grow by columnIndex columns. Each change sets modified
 * so the table is written back.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class PivotColumnInsertUpdater extends AbstractFunction1<PivotTable, BoxedUnit> implements Serializable {
   private final ObjectRef elemRef;
   private final int columnIndex;

   @Override
   public final BoxedUnit apply(PivotTable pivotTable) {
      CellInfo target = (CellInfo)this.elemRef.elem;
      if(pivotTable.reference.isDefined()) {
         CellInfo reference = (CellInfo)pivotTable.reference.get();
         if(reference.isLeftOf(target)) {
            reference.moveColumns(this.columnIndex);
            pivotTable.modified = true;
         } else if(reference.overlaps(target)) {
            reference.grow(0, this.columnIndex);
            pivotTable.modified = true;
         }
      }

      for(int i = 0; i < pivotTable.references.length; ++i) {
         CellInfo reference = pivotTable.references[i];
         if(reference.isLeftOf(target)) {
            reference.moveColumns(this.columnIndex);
            pivotTable.modified = true;
         } else if(reference.overlaps(target)) {
            reference.grow(0, this.columnIndex);
            pivotTable.modified = true;
         }
      }

      return BoxedUnit.UNIT;
   }

   public PivotColumnInsertUpdater(ObjectRef elemRef, int columnIndex) {
      this.elemRef = elemRef;
      this.columnIndex = columnIndex;
   }
}
