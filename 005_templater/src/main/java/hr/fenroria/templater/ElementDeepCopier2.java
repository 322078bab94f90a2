/*
 * Makes a deep copy of an element: cloneNode(true) copies its whole subtree, and the copy is
 * converted back to an Element.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ElementDeepCopier2 extends AbstractFunction1<Element, Element> implements Serializable {
  @Override
  public final Element apply(final Element v1) {
    final Element element = (Element) v1;
    return XmlElements$.MODULE$.asElement(DocxXmlUtils$.MODULE$.asNode(element.cloneNode(true)));
  }
public ElementDeepCopier2() {}
}
