/*
 * Tests whether a row's table range is on the same sheet part as the cell in the shared ObjectRef,
 * compared by identity, and is left of that cell.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class TableLeftOfTargetFilter extends AbstractFunction1<RowInfo, Object> implements Serializable {
   private final ObjectRef elemRef;

   @Override
   public final Object apply(RowInfo row) {
      CellInfo ci = (CellInfo)this.elemRef.elem;
      return BoxesRunTime.boxToBoolean(row.sheetPart == ci.sheet && row.tableRange.isLeftOf(ci));
   }

   public TableLeftOfTargetFilter(ObjectRef elemRef) {
      this.elemRef = elemRef;
   }
}
