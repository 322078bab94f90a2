/*
 * Predicate that is true when an element is the stored end element or DomUtil.collectElements for
 * it includes end.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ElementOrDescendantFilter extends AbstractFunction1<Element, Object> implements Serializable {
   private final Element end;

   @Override
   public final Object apply(final Element element) {
      // The identity test comes first, so when the element is end itself the collection is never
      // built.
      return BoxesRunTime.boxToBoolean(element == this.end || DomUtil.MODULE$.collectElements(element).contains(this.end));
   }

   public ElementOrDescendantFilter(final Element end) {
      this.end = end;
   }
}
