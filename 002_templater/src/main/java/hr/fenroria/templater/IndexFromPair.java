/*
 * Reads the first component of an (index, Element) pair as a primitive int through _1$mcI$sp and
 * boxes it. That component must therefore hold an Integer; a null pair raises MatchError.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IndexFromPair extends AbstractFunction1<Tuple2<Object, Element>, Object> implements Serializable {
    @Override
    public final Object apply(Tuple2<Object, Element> dynResult) {
        if (dynResult == null) {
            throw new MatchError(dynResult);
        }
        return BoxesRunTime.boxToInteger(dynResult._1$mcI$sp());
    }

    public IndexFromPair() {}
}
