/*
 * Returns a deep copy of an element: cloneNode(true) duplicates the whole subtree, and the copy is
 * cast back to Element.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class DeepElementCopier extends AbstractFunction1<Element, Element> implements Serializable {
   @Override
   public final Element apply(Element v) {
      XmlDom.DomUtil$ domUtil = XmlDom.DomUtil$.MODULE$;
      DocxXmlUtils$ xmlUtils = DocxXmlUtils$.MODULE$;
      // Under DOM rules the copy has no parent until inserted and keeps the source's owner
      // document.
      return (Element)XmlDom.DomUtil$.asElement(DocxXmlUtils$.asNode(v.cloneNode(true)));
   }

   public DeepElementCopier() {}
}
