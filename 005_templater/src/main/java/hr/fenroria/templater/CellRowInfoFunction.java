/*
 * Returns the row info option kept in a cell's state unchanged, so cells without row info yield
 * None.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class CellRowInfoFunction extends AbstractFunction1<TemplateCell, Option<RowInfo>> implements Serializable {
   @Override
   public final Option<RowInfo> apply(TemplateCell v1) {
      return v1.cellState.rowInfo;
   }

   public CellRowInfoFunction() {}
}
