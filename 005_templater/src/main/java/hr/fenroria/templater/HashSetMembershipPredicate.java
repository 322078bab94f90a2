/*
 * Predicate over ValueRenderer that is true when any of the renderer's nodes is in the parent
 * ElementSet's HashSet, checking each node through NodeSetContains.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HashSetMembershipPredicate extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   private final ElementSet parent;

   @Override
   public final Object apply(final ValueRenderer renderer) {
      // The set is taken from the parent once per call and handed to NodeSetContains, so every
      // node in this call is tested against the same set.
      HashSet set = this.parent.elements;
      ValueRenderer key = renderer;
      ListOps listOps = ListOps.MODULE$;
      TextUtils textUtils = TextUtils.MODULE$;
      // With nodes [a, b] and only b in the set, the result is true.
      return BoxesRunTime.boxToBoolean(ListOps.anyMatches(TextUtils.asArrayList(key.nodes), new NodeSetContains(set)));
   }

   public HashSetMembershipPredicate(final ElementSet parent) {
      if (parent == null) {
         throw null;
      } else {
         this.parent = parent;
      }
   }
}
