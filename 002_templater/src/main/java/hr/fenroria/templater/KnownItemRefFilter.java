/*
 * Scala predicate over (element, key) pairs that passes only keys that are non-empty and present
 * in the owning document's itemRefs map.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class KnownItemRefFilter extends AbstractFunction1<Tuple2<Element, String>, Object> implements Serializable {
    private final DocxDocument owner;

    @Override
    public final Object apply(Object v1) {
        Tuple2 tuple = (Tuple2) v1;
        KnownItemRefFilter filter = this;
        if (tuple != null) {
            // The length test runs first, so an empty key never reaches the map; a null tuple
            // throws MatchError.
            return BoxesRunTime.boxToBoolean(((String) tuple._2()).length() != 0 && filter.owner.itemRefs.containsKey(tuple._2()));
        }
        throw new MatchError(tuple);
    }

    public KnownItemRefFilter(DocxDocument outer) {
        super();
        owner = outer;
    }
}
