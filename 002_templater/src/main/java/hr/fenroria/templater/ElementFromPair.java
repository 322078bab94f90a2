/*
 * Returns the Element in the second slot of an (index, Element) pair, the counterpart of
 * IndexFromPair. A null pair raises MatchError rather than yielding null.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class ElementFromPair extends AbstractFunction1<Tuple2<Object, Element>, Element> implements Serializable {
    @Override
    public final Element apply(Tuple2<Object, Element> dynResult) {
        if (dynResult == null) {
            throw new MatchError(dynResult);
        }
        return (Element) dynResult._2();
    }

    public ElementFromPair() {}
}
