/*
 * Membership test used by ElementSetFilter that tells whether a DOM element is in that filter's
 * LinkedHashSet.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ElementContainsFunction extends AbstractFunction1<Element, Object> implements Serializable {
   private final ElementSetFilter parent;

   @Override
   public final Object apply(final Element element) {
      // The set is reached through the parent on each call, so elements added later are seen.
      return BoxesRunTime.boxToBoolean(this.parent.elements.contains(element));
   }

   public ElementContainsFunction(final ElementSetFilter parent) {
      if (parent == null) {
         // A null parent raises NullPointerException here instead of on first use.
         throw null;
      } else {
         this.parent = parent;
      }
   }
}
