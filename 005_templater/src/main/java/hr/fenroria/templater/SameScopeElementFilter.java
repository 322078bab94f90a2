/*
 * Predicate that is true when the renderer scope's element, as converted by ElementUtil.toElement,
 * is the very same object as the captured element.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SameScopeElementFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   private final Element element;

   @Override
   public final Object apply(final ValueRenderer renderer) {
      ElementUtil elementUtil = ElementUtil.MODULE$;
      // The comparison is by reference, so an equal but separate DOM node does not match.
      return BoxesRunTime.boxToBoolean(ElementUtil.toElement(renderer.scope.element) == this.element);
   }

   public SameScopeElementFilter(final Element element) {
      this.element = element;
   }
}
