/*
 * Predicate true when the element is in the owner's ids collection; the owner is read at every
 * call, so later changes to its ids are seen.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ElementInSetCheck extends AbstractFunction1<Element, Object> implements Serializable {
    private final ElementIdHolder owner;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        return BoxesRunTime.boxToBoolean(owner.ids.contains(element));
    }

    public ElementInSetCheck(ElementIdHolder o) {
        super();
        owner = o;
    }
}
