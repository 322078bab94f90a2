/*
 * Extracts the integer second element of a (part, number) pair and boxes it as an Integer. A null
 * pair throws MatchError rather than NullPointerException.
 */
package hr.fenroria.templater;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PairSecondIntFunction extends AbstractFunction1<Tuple2<DocumentSource, Object>, Object> implements Serializable {
   @Override
   public final Object apply(Tuple2<DocumentSource, Object> pair) {
      if(pair != null) {
         int n = pair._2$mcI$sp();
         return BoxesRunTime.boxToInteger(n);
      } else {
         throw new MatchError(pair);
      }
   }

   public PairSecondIntFunction() {}
}
