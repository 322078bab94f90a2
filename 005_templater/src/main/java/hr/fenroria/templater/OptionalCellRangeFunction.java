/*
 * Turns a template cell's optional CellInfo into an Iterable of zero or one element, so
 * flat-mapping template cells keeps only those that hold a cell.
 */
package hr.fenroria.templater;

import scala.Option$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class OptionalCellRangeFunction extends AbstractFunction1<TemplateCell, scala.collection.Iterable<CellInfo>> implements Serializable {
   @Override
   public final scala.collection.Iterable<CellInfo> apply(TemplateCell templateCell) {
      return Option$.MODULE$.option2Iterable(templateCell.cellState.cellOption);
   }

   public OptionalCellRangeFunction() {
   }
}
