/*
 * Implements a predicate that passes only the first renderer seen for each context marker.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class UniqueFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   private final HashSet seen;

   @Override
   public final Object apply(final ValueRenderer rs) {
      // HashSet.add returns true only when the marker was absent. The set is shared and never
      // cleared here, so repeats stay rejected for the set's whole lifetime.
      return BoxesRunTime.boxToBoolean(this.seen.add(rs.context.marker));
   }

   public UniqueFilter(final HashSet seen) {
      this.seen = seen;
   }
}
