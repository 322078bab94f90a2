/*
 * Predicate over ValueRenderer that counts how many elements of the renderer's scope appear in the
 * shared LinkedHashSet, using one ElementContainsFunction per call for each membership test.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ElementSetFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   /**
    * Read through the parent reference by ElementContainsFunction, so changes to the set are seen
    * by later calls.
    */
   public final LinkedHashSet elements;

   // True when exactly one element of the renderer's scope is in the set
   @Override
   public final Object apply(final ValueRenderer s) {
     ListOps listOps = ListOps.MODULE$;
     TextUtils textUtils = TextUtils.MODULE$;
     // Zero or two matches both give false; with a scope of three elements where only one is in
     // the set, the count is 1 and the result is true.
     return BoxesRunTime.boxToBoolean(ListOps.countMatching(TextUtils.asArrayList(s.scope.elements), new ElementContainsFunction(this)) == 1);
   }

   public ElementSetFilter(final LinkedHashSet elements) {
      this.elements = elements;
   }
}
