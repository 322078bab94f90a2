/*
 * A Scala predicate on DOM elements that is true, returned as a boxed Boolean, when the element is
 * the target itself or when DocxXmlUtils.getDescendants of the element contains the target.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ElementOrAncestorFilter extends AbstractFunction1<Element, Object>
        implements Serializable {
    private final Element target;
    @Override
    public final Object apply(Element element) {
        return element ==  this.target
                || DocxXmlUtils.instance.getDescendants(element).contains(this.target)
                ;
    }

    public ElementOrAncestorFilter(Element target) {
        this.target = target;
    }
}
