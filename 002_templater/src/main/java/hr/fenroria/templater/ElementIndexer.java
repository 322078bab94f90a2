/*
 * Suited to a Scala map over elements; each resulting pair can be flipped into index-first form by
 * PairSwapper.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

// Pairs an element with its position in the owner's collected list.
final class ElementIndexer extends AbstractFunction1<Element, Tuple2<Element, Object>> implements Serializable {
    private final CollectedHolder owner;

    public final Tuple2<Element, Object> indexed(Element element) {
        // indexOf gives the first position, or -1 when the element is not collected; with
        // duplicates every copy gets the earliest index.
        int indexOf = owner.collected.indexOf(element);
        return new Tuple2<Element, Object>(element, BoxesRunTime.boxToInteger(indexOf));
    }

    @Override
    public final Object apply(Object v1) {
        return indexed((Element) v1);
    }

    public ElementIndexer(CollectedHolder o) {
        super();
        owner = o;
    }
}
