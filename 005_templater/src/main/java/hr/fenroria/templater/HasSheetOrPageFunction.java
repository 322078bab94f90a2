/*
 * Tests whether a template cell carries the name "sheet" or "page", boxing the answer so the
 * function can serve as a Scala predicate.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasSheetOrPageFunction extends AbstractFunction1<TemplateCell, Object> implements Serializable {
   @Override
   public final Object apply(TemplateCell v1) {
      return BoxesRunTime.boxToBoolean(v1.hasName("sheet") || v1.hasName("page"));
   }

   public HasSheetOrPageFunction() {}
}
