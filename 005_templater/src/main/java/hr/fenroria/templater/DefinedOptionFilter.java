/*
 * Implements a predicate that keeps renderers whose scope holds a defined sheet option, boxing the
 * answer as a Boolean.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class DefinedOptionFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   @Override
   public final Object apply(final ValueRenderer rs) {
      return BoxesRunTime.boxToBoolean(rs.scope.sheet.isDefined());
   }

   public DefinedOptionFilter() {}
}
