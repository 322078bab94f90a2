/*
 * Predicate that returns, boxed, whether the given element belongs to the holder's set. The set is
 * read at each call, so later changes to it are seen by later calls.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ElementInSetFilter extends AbstractFunction1<Element, Object> implements Serializable {
    private final ElementSetHolder elements;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        return BoxesRunTime.boxToBoolean(elements.set.contains(element));
    }

    public ElementInSetFilter(ElementSetHolder elements) {
        this.elements = elements;
    }
}
