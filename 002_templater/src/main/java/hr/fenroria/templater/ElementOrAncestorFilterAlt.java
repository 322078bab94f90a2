/*
 * A Scala predicate that is true when an element is the target itself or has the target among its
 * descendants, as listed by DocxXmlUtils.getDescendants.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ElementOrAncestorFilterAlt extends AbstractFunction1<Element, Object>
        implements Serializable {
    private final Element target;
    @Override
    public final Object apply(Element element) {
        return element ==  this.target || DocxXmlUtils.instance.getDescendants(element).contains(this.target);
    }

    public ElementOrAncestorFilterAlt(Element target) {
        this.target = target;
    }
}
