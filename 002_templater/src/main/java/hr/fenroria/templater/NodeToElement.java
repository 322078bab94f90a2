/*
 * A Scala function that maps a template item to the DOM element at its location, converted through
 * XmlElements.asElement.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class NodeToElement extends AbstractFunction1<TemplateItem, Element>
        implements Serializable {
    @Override
    public final Element apply(TemplateItem tmpl) {
        return XmlElements.asElement(tmpl.location.element);
    }

    public NodeToElement() {}
}
