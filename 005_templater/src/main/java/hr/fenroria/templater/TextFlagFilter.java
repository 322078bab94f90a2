/*
 * Implements a predicate that passes a renderer through exactly when its scope's lastText flag is
 * set, boxing the flag.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TextFlagFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   @Override
   public final Object apply(final ValueRenderer rs) {
      return BoxesRunTime.boxToBoolean(rs.scope.lastText);
   }

   public TextFlagFilter() {}
}
