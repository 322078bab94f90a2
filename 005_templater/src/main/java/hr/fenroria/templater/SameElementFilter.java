/*
 * Implements a predicate that keeps renderers whose scope target is the given element. Both sides
 * pass through ElementUtil.toElement and are compared by identity, so distinct nodes with equal
 * content do not match.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SameElementFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   private final Element element;

   @Override
   public final Object apply(final ValueRenderer rs) {
      return BoxesRunTime.boxToBoolean(ElementUtil.toElement(rs.scope.target) == ElementUtil.toElement(this.element));
   }

   public SameElementFilter(final Element element) {
      this.element = element;
   }
}
