/*
 * Returns the document part held as the first element of a (part, value) pair. A null pair throws
 * MatchError rather than yielding null.
 */
package hr.fenroria.templater;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class PairFirstPartFunction extends AbstractFunction1<Tuple2<DocumentSource, Object>, DocumentSource> implements Serializable {
   @Override
   public final DocumentSource apply(Tuple2<DocumentSource, Object> pair) {
      if(pair != null) {
         DocumentSource part = (DocumentSource)pair._1();
         return part;
      } else {
         throw new MatchError(pair);
      }
   }

   public PairFirstPartFunction() {}
}
