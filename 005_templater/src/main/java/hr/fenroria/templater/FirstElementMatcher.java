/*
 * Predicate that is true when the first of the renderer scope's row elements is the captured
 * element, compared by reference.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class FirstElementMatcher extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   private final Element firstElement;

   @Override
   public final Object apply(final ValueRenderer renderer) {
      // Only the first row element is checked; the captured element appearing later in the row
      // does not match.
      return BoxesRunTime.boxToBoolean(renderer.scope.rowElements.getFirst() == this.firstElement);
   }

   public FirstElementMatcher(final Element firstElement) {
      this.firstElement = firstElement;
   }
}
