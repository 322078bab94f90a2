/*
 * Pairs a DOM element with its text content, which DOM joins from all descendant text nodes, so
 * later steps can filter and parse the text while keeping the element.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class ElementTextPairer extends AbstractFunction1<Element, Tuple2<Element, String>> implements Serializable {
    @Override
    public final Tuple2<Element, String> apply(Element element) {
        return new Tuple2<Element, String>(element, element.getTextContent());
    }

    public ElementTextPairer() {}
}
