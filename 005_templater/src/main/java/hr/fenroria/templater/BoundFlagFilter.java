/*
 * Implements a predicate that keeps renderers whose scope has lastText set and no target element,
 * boxing the answer.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class BoundFlagFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   @Override
   public final Object apply(final ValueRenderer rs) {
      return BoxesRunTime.boxToBoolean(rs.scope.lastText && ElementUtil.isNull(rs.scope.target));
   }

   public BoundFlagFilter() {}
}
