/*
 * Removes one renderer from the stack kept for a tag and, once that stack is empty, drops the
 * tag's entry from the outer templater's entriesByTag map.
 */
package hr.fenroria.templater;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class UnbindAction extends AbstractFunction1<Tuple2<Tuple2<String, NodeStack<ValueRenderer>>, ValueRenderer>, Object> implements Serializable {
   private final DocxTemplater outer;

   @Override
   public final Object apply(final Tuple2<Tuple2<String, NodeStack<ValueRenderer>>, ValueRenderer> tuple) {
      if (tuple != null) {
         NodeStack stack = (NodeStack)((Tuple2)tuple._1())._2();
         stack.remove((Cursor)tuple._2());
         // The result is whatever the map's remove returns when the stack empties, and Unit
         // otherwise, which is why the function returns Object.
         return stack.isEmpty() ? this.outer.entriesByTag.remove(((Tuple2)tuple._1())._1()) : BoxedUnit.UNIT;
      } else {
         throw new MatchError(tuple);
      }
   }

   public UnbindAction(final DocxTemplater outer) {
      // A null outer instance fails at once with a NullPointerException, not later on first use.
      if (outer == null) {
         throw null;
      } else {
         this.outer = outer;
      }
   }
}
