/*
 * Tests whether a template cell carries the "horizontal-resize" name, boxing the answer so the
 * function can serve as a Scala predicate.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasHorizontalResizeFunction extends AbstractFunction1<TemplateCell, Object> implements Serializable {
   @Override
   public final Object apply(TemplateCell v1) {
      return BoxesRunTime.boxToBoolean(v1.hasName("horizontal-resize"));
   }

   public HasHorizontalResizeFunction() {}
}
