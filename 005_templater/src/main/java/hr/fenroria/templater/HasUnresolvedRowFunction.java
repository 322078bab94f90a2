/*
 * Flags a cell that has no row info, or whose row info table range is rejected by shiftRows on the
 * matcher fixed at construction.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasUnresolvedRowFunction extends AbstractFunction1<TemplateCell, Object> implements Serializable {
   private final CellRange2 matcher$1;

   @Override
   public final Object apply(TemplateCell c) {
      // isEmpty is checked first, so get runs only when row info exists.
      return BoxesRunTime.boxToBoolean(c.cellState.rowInfo.isEmpty() || !this.matcher$1.shiftRows(((RowInfo)c.cellState.rowInfo.get()).tableRange));
   }

   public HasUnresolvedRowFunction(CellRange2 matcher$1) {
      this.matcher$1 = matcher$1;
   }
}
