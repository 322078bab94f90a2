/*
 * Reads the boolean flag of a ValueRenderer's scope and boxes it, so it can serve as a Scala
 * predicate over renderers.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class FlagReader extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   @Override
   public final Object apply(final ValueRenderer renderer) {
      return BoxesRunTime.boxToBoolean(renderer.scope.flag);
   }

   public FlagReader() {
   }
}
