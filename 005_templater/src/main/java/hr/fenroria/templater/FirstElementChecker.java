/*
 * Predicate that is true when the first of the renderer scope's row elements is the captured
 * element, compared by reference.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class FirstElementChecker extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   private final Element element;

   @Override
   public final Object apply(final ValueRenderer renderer) {
      // Later row elements are ignored, so only a match in first position counts.
      return BoxesRunTime.boxToBoolean(renderer.scope.rowElements.getFirst() == this.element);
   }

   public FirstElementChecker(final Element element) {
      this.element = element;
   }
}
