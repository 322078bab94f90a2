/*
 * Searches a template part's root element for the first child whose Id attribute equals elementId
 * and returns it as an Option. The per-element test is done by an IdMatcher, which reads elementId
 * back from this instance.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class FindElementById extends AbstractFunction1<TemplateSource, Option<Element>> implements Serializable {
    public final String elementId;

    @Override
    public final Option<Element> apply(TemplateSource x) {
        return ElementUtil.toOption(DomSupport.ChildFinder.findFirstChild(DocxXmlUtils.asNode((Node)x.getRootElement()), new IdMatcher(this)));
    }

    public FindElementById(String elementId) {
        this.elementId = elementId;
    }
}
