/*
 * Predicate true for pivot tables whose isOwnReference accepts target; unlike OwnsSharedTargetFilter, the cell is
 * fixed at construction rather than read from an ObjectRef.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class OwnsTargetFilter extends AbstractFunction1<PivotTable, Object> implements Serializable {
   private final CellInfo target;

   @Override
   public final Object apply(PivotTable pt) {
      return BoxesRunTime.boxToBoolean(pt.isOwnReference(this.target));
   }

   public OwnsTargetFilter(CellInfo target) {
      this.target = target;
   }
}
