/*
 * Predicate that is true for pivot tables whose isOwnReference accepts the cell in the shared
 * ObjectRef, read at call time; it is the negation of NotOwnsSharedTargetFilter.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class OwnsSharedTargetFilter extends AbstractFunction1<PivotTable, Object> implements Serializable {
   private final ObjectRef elemRef;

   @Override
   public final Object apply(PivotTable pt) {
      return BoxesRunTime.boxToBoolean(pt.isOwnReference((CellInfo)this.elemRef.elem));
   }

   public OwnsSharedTargetFilter(ObjectRef elemRef) {
      this.elemRef = elemRef;
   }
}
