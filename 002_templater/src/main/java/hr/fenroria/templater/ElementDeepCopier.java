package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Returns a deep copy so later changes never touch the source element.
 */
final class ElementDeepCopier extends AbstractFunction1<Element, Element> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        Element el = (Element) v1;
        Node node = el.cloneNode(true);
        // The copy is wrapped again as an Element before it is returned.
        return Dom.DomUtil.asElement(DocxXmlUtils.fromNode(node));
    }

    public ElementDeepCopier() {
    }
}
