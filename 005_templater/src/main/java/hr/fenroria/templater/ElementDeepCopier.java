/*
 * Returns a deep copy of an element, including its attributes and descendants, typed back to
 * Element.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ElementDeepCopier extends AbstractFunction1<Element , Element >   implements Serializable {
  public   ElementDeepCopier () {
  }  
  @Override
  public final  Element apply (  Element element                     )    {
    // The clone has no parent until the caller inserts it, so the source tree is left unchanged.
    return
      XmlElements.asElement( DocxXmlUtils.asNode( element.cloneNode( true ) )
        );
  }
  
}
