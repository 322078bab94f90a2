/*
 * Predicate that is true for pivot tables whose isOwnReference rejects the cell in the shared
 * ObjectRef; OwnsSharedTargetFilter is its exact negation.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class NotOwnsSharedTargetFilter extends AbstractFunction1<PivotTable, Object> implements Serializable {
   private final ObjectRef elemRef;

   @Override
   public final Object apply(PivotTable pt) {
      return BoxesRunTime.boxToBoolean(!pt.isOwnReference((CellInfo)this.elemRef.elem));
   }

   public NotOwnsSharedTargetFilter(ObjectRef elemRef) {
      this.elemRef = elemRef;
   }
}
