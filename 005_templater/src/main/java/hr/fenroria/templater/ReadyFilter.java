/*
 * Implements a predicate that keeps renderers whose scope already has a non-null target element,
 * boxing the answer as a Boolean.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ReadyFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   @Override
   public final Object apply(final ValueRenderer rs) {
      return BoxesRunTime.boxToBoolean(ElementUtil.isNotNull(rs.scope.target));
   }

   public ReadyFilter() {}
}
