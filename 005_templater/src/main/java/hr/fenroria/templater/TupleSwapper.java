/*
 * Reverses an (element, index) tuple into (index, element), reading the index as a primitive int.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TupleSwapper extends AbstractFunction1<Tuple2<Element, Object>, Tuple2<Object, Element>> implements Serializable {
   public static Tuple2<Object, Element> swap(final Tuple2<Element, Object> tuple) {
      // A null tuple throws MatchError rather than NullPointerException.
      if (tuple != null) {
         // Example: (el, 2) becomes (2, el), with the index boxed again as Integer.
         return new Tuple2(BoxesRunTime.boxToInteger(tuple._2$mcI$sp()), tuple._1());
      } else {
         throw new MatchError(tuple);
      }
   }

   @Override
   public final Tuple2<Object, Element> apply(final Tuple2<Element, Object> v1) {
      return swap(v1);
   }

   public TupleSwapper() {
   }
}
