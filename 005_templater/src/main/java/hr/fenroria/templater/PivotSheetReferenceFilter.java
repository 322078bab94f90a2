/*
 * Predicate true when any of a pivot table's references satisfies hv$2, built from the target's
 * sheet part on each call; an empty references array gives false.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PivotSheetReferenceFilter extends AbstractFunction1<PivotTable, Object> implements Serializable {
   private final CellInfo target;

   @Override
   public final Object apply(PivotTable pivotTable) {
      SheetPart sheet = this.target.sheet;
      return BoxesRunTime.boxToBoolean(Predef$.MODULE$.refArrayOps((Object[])pivotTable.references).exists(new hv$2(sheet)));
   }

   public PivotSheetReferenceFilter(CellInfo target) {
      this.target = target;
   }
}
