/*
 * Predicate that keeps ValueRenderers lying after the last element recorded on the parent
 * TemplateBranch's outer object, as judged by ValueRenderer.isAfter.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MatchPredicate extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   private final TemplateBranch parent;

   @Override
   public final Object apply(final ValueRenderer c) {
      // lastElement is read on each call, so it reflects the branch's current value rather than
      // the one at construction.
      return BoxesRunTime.boxToBoolean(c.isAfter(this.parent.outer.lastElement));
   }

   public MatchPredicate(final TemplateBranch parent) {
      if (parent == null) {
         throw null;
      } else {
         this.parent = parent;
      }
   }
}
