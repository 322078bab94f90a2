/*
 * Acts as a predicate that is true when an element has an attribute whose qualified name is
 * exactly r:id, whatever its value.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasRelIdAttributeFilter extends AbstractFunction1<Element, Object> implements Serializable {
   @Override
   public final Object apply(Element it) {
      return BoxesRunTime.boxToBoolean(it.hasAttribute("r:id"));
   }

   public HasRelIdAttributeFilter() {}
}
