/*
 * Implements a predicate that keeps renderers whose scope has lastText set and whose path equals
 * the given name. A null name matches only a null path, so the comparison never throws.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NamedElementFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   private final String name;

   @Override
   public final Object apply(final ValueRenderer rs) {
      return BoxesRunTime.boxToBoolean(rs.scope.lastText && (rs.path == null ? this.name == null : rs.path.equals(this.name)));
   }

   public NamedElementFilter(final String name) {
      this.name = name;
   }
}
