/*
 * Tests whether a value belongs to the parent ElementList's elements, the same check
 * IndexedContainsPredicate makes.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ContainsPredicate extends AbstractFunction1<Object, Object> implements Serializable {
   private final ElementList parent;

   @Override
   public final Object apply(final Object value) {
      // The collection is looked up through the parent each time, so later changes to it are seen.
      return BoxesRunTime.boxToBoolean(this.parent.elements.contains(value));
   }

   public ContainsPredicate(final ElementList parent) {
      if (parent == null) {
         throw null;
      } else {
         this.parent = parent;
      }
   }
}
