/*
 * Predicate that selects CloneData whose index equals the int stored as the second element of the
 * captured pair.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IndexMatcher extends AbstractFunction1<CloneData, Object> implements Serializable {
   private final Tuple2 pair;

   @Override
   public final Object apply(final CloneData cd) {
      // Example: with pair (x, 3), only CloneData with index 3 match.
      return BoxesRunTime.boxToBoolean(cd.index == this.pair._2$mcI$sp());
   }

   public IndexMatcher(final Tuple2 pair) {
      this.pair = pair;
   }
}
