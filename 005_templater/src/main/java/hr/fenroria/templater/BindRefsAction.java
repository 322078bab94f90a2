/*
 * Hands one array of reference strings to every binding it is applied to through bindRefs, so all
 * bindings receive the same array instance.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class BindRefsAction extends AbstractFunction1<SheetTemplater.CellBinding, BoxedUnit> implements Serializable {
   private final String[] refs;

   @Override
   public final BoxedUnit apply(SheetTemplater.CellBinding binding) {
      binding.bindRefs(this.refs);
      return BoxedUnit.UNIT;
   }

   public BindRefsAction(String[] refs) {
      this.refs = refs;
   }
}
