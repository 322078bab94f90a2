/*
 * Acts as a predicate that is true when an element has the attribute named by
 * WordXmlNames$.storeItemId, whatever its value.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class StoreItemIdFilter extends AbstractFunction1<Element, Object> implements Serializable {
   @Override
   public final Object apply(Element it) {
      return BoxesRunTime.boxToBoolean(it.hasAttribute(WordXmlNames$.MODULE$.storeItemId));
   }

   public StoreItemIdFilter() {}
}
