/*
 * Accepts a candidate element when it is the stored element or holds it among its descendants,
 * which means the element itself or any element enclosing it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ElementOrAncestorMatch extends AbstractFunction1<Element,Object> implements Serializable {
    private final Element element;

    @Override
    public final Object apply(Element candidate) {
        ElementOrAncestorMatch matcher = this;
        // Identity is compared with == before the descendant lookup, so the costlier walk runs
        // only for candidates other than the element.
        return BoxesRunTime.boxToBoolean(candidate == matcher.element
                || DocxXmlUtils.instance.getDescendants(candidate).contains(matcher.element));
    }

    public ElementOrAncestorMatch(Element element) {
        this.element = element;
    }
}
