/*
 * Keeps a cell range only when no indexed cell in the array fixed at construction satisfies the
 * NegatedMatchFunction built for that range. An empty array keeps every range.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NoRangeOverlapFunction extends AbstractFunction1<CellRange2, Object> implements Serializable {
   private final CellRange2.IndexedCell[] ranges$1;

   @Override
   public final Object apply(CellRange2 item) {
      return BoxesRunTime.boxToBoolean(!Predef$.MODULE$.refArrayOps(this.ranges$1).exists(new NegatedMatchFunction(item)));
   }

   public NoRangeOverlapFunction(CellRange2.IndexedCell[] ranges$1) {
      this.ranges$1 = ranges$1;
   }
}
