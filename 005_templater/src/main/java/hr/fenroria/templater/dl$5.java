/*
 * Predicate true for pivot tables whose isOwnReference accepts target; unlike dl$47, the cell is
 * fixed at construction rather than read from an ObjectRef.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class dl$5 extends AbstractFunction1<PivotTable, Object> implements Serializable {
   private final CellInfo target;

   @Override
   public final Object apply(PivotTable pt) {
      return BoxesRunTime.boxToBoolean(pt.isOwnReference(this.target));
   }

   public dl$5(CellInfo target) {
      this.target = target;
   }
}
