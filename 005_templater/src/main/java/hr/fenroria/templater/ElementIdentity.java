/*
 * An identity function over DOM elements: apply casts its argument to Element and returns it
 * unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final  class ElementIdentity extends AbstractFunction1<Element, Element>
    implements Serializable {
  @Override
  public final Element apply(Element v1) {
    return v1;
  }

  public ElementIdentity() {}
}
