/*
 * Scala function that finds, among the children of a part's root element, the one whose Id
 * attribute equals the stored id. It returns that element as an Option, and ElementIdMatcher reads
 * the id back from this finder for each comparison.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class PartElementFinder extends AbstractFunction1<DocumentSource, Option<Element>> implements Serializable {

    public Option<Element> apply(DocumentSource v) {
        DocumentSource v2 = v;
        return ElementUtil.instance.toOption(
                XmlElements.instance.findChild(
                        DocxXmlUtils.instance.asNode((Node) v2.getRootElement()),
                        new ElementIdMatcher(PartElementFinder.this)));
    }


    public final String id;

    public PartElementFinder(String id) {
        this.id = id;
    }
}
