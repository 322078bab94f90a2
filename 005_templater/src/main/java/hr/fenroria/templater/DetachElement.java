/*
 * Implements a function that removes an element from its parent node.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class DetachElement extends AbstractFunction1<Element, Object> implements Serializable {
   @Override
   public final Object apply(final Element elem) {
      Node parent = elem.getParentNode();
      // An element with no parent is left as it is, and Unit is returned in place of the removed
      // node.
      return parent == null ? BoxedUnit.UNIT : parent.removeChild(elem);
   }

   public DetachElement() {}
}
