/*
 * Keeps a field only when it is not hidden and its names count equals the length of the cell array
 * given at construction. With three cells, only three-name fields pass.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class FieldMatchesCellCountFunction extends AbstractFunction1<TemplateField, Object> implements Serializable {
   private final TemplateCell[] cells$1;

   @Override
   public final Object apply(TemplateField f) {
      return BoxesRunTime.boxToBoolean(!f.hidden && f.names.size() == this.cells$1.length);
   }

   public FieldMatchesCellCountFunction(TemplateCell[] cells$1) {
      this.cells$1 = cells$1;
   }
}
