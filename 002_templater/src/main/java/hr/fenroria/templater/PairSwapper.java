/*
 * Turns an element-and-index pair into an index-and-element pair, unboxing the index as an int and
 * boxing it again.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PairSwapper extends AbstractFunction1<Tuple2<Element, Object>, Tuple2<Object, Element>> implements Serializable {
    public static Tuple2<Object, Element> swap(Tuple2<Element, Object> tuple) {
        if (tuple != null) {
            return new Tuple2<Object, Element>(BoxesRunTime.boxToInteger(tuple._2$mcI$sp()), tuple._1());
        }
        // A null tuple ends here with MatchError, as a Scala pattern match with no matching case
        // does.
        throw new MatchError(tuple);
    }

    @Override
    public final Object apply(Object v1) {
        return swap((Tuple2) v1);
    }

    public PairSwapper() {}
}
