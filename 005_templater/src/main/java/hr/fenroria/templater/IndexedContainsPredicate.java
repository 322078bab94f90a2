/*
 * Tests whether a value is in the parent ElementList's elements, taking Object so it fits an
 * untyped predicate slot.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IndexedContainsPredicate extends AbstractFunction1<Object, Object> implements Serializable {
   private final ElementList parent;

   @Override
   public final Object apply(final Object value) {
      // The parent is held rather than its collection, so current contents are checked on every
      // call.
      return BoxesRunTime.boxToBoolean(this.parent.elements.contains(value));
   }

   public IndexedContainsPredicate(final ElementList parent) {
      if (parent == null) {
         throw null;
      } else {
         this.parent = parent;
      }
   }
}
