/*
 * Function that returns the last child of an element, converted to an Element by
 * DomUtil.asElement.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import hr.fenroria.templater.Dom.DomUtil;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class LastChildElement extends AbstractFunction1<Element, Element> implements Serializable {
    @Override
    public final Element apply(Element element) {
        DomUtil domUtil = DomUtil.instance;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
        // getLastChild may return a text node, or null for an element with no children; asNode and
        // asElement decide what those cases yield.
        return DomUtil.asElement(DocxXmlUtils.asNode(element.getLastChild()));
    }

    public LastChildElement() {
        super();
    }
}
