/*
 * Keeps (part, column) pairs whose integer second element lies between lower and upper, both set
 * at construction.
 */
package hr.fenroria.templater;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnRangeFunction extends AbstractFunction1<Tuple2<DocumentSource, Object>, Object> implements Serializable {
   private final int lower;
   private final int upper;

   @Override
   public final Object apply(Tuple2<DocumentSource, Object> pair) {
      // Both bounds count as inside, so with lower 2 and upper 5 the columns 2 and 5 pass and 6
      // fails. A null pair throws MatchError.
      if(pair != null) {
         int c = pair._2$mcI$sp();
         return BoxesRunTime.boxToBoolean(c >= this.lower && c <= this.upper);
      } else {
         throw new MatchError(pair);
      }
   }

   public ColumnRangeFunction(int lower, int upper) {
      this.lower = lower;
      this.upper = upper;
   }
}
