/*
 * Implements a predicate that keeps renderers whose scope does not have lastText set and whose
 * path equals the given name. A null name matches only a null path.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NamedTextFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   private final String name;

   @Override
   public final Object apply(final ValueRenderer rs) {
      return BoxesRunTime.boxToBoolean(!rs.scope.lastText && (rs.path == null ? this.name == null : rs.path.equals(this.name)));
   }

   public NamedTextFilter(final String name) {
      this.name = name;
   }
}
