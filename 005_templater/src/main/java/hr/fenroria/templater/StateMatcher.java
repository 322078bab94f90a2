/*
 * Predicate that keeps renderers whose scope's sheet reference currently points at the captured
 * TemplateSheet.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class StateMatcher extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   private final TemplateSheet sheet;

   @Override
   public final Object apply(final ValueRenderer item) {
      // Compared by reference, and sheetRef.get() is read on each call, so a later change of sheet
      // is seen.
      return BoxesRunTime.boxToBoolean(item.scope.sheetRef.get() == this.sheet);
   }

   public StateMatcher(final TemplateSheet sheet) {
      this.sheet = sheet;
   }
}
