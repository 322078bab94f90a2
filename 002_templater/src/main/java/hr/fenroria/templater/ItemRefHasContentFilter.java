/*
 * Scala predicate over ((element, key), item ref) triples that passes only when the item ref's DOM
 * element has child nodes.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ItemRefHasContentFilter extends AbstractFunction1<Tuple2<Tuple2<Element, String>, DocxDocument.ItemRef>, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        Tuple2 tuple;
        // A null tuple or a null inner pair throws MatchError; a null item ref throws
        // NullPointerException instead.
        if ((tuple = (Tuple2) v1) != null && tuple._1() != null) {
            return BoxesRunTime.boxToBoolean(((DocxDocument.ItemRef) tuple._2()).element.hasChildNodes());
        }
        throw new MatchError(tuple);
    }

    public ItemRefHasContentFilter() {}
}
