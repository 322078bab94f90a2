/*
 * Predicate over sheet and position pairs that compares only the sheet with the given one; the
 * position is ignored. Null matches only null, and the result is boxed because AbstractFunction1
 * returns Object.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetPositionFilter extends AbstractFunction1<Tuple2<TemplateSource, CellRef.CellPosition>, Object> implements Serializable {
  private final TemplateSource sheet;
  
  @Override
  public final Object apply(Tuple2<TemplateSource, CellRef.CellPosition> entry) {
    Object entrySheet = entry._1();
    return BoxesRunTime.boxToBoolean(
        entrySheet == null
        ? this.sheet == null
        : entrySheet.equals(this.sheet)
    );
  }
  
  public SheetPositionFilter(final TemplateSource sheet) {
    super();
    this.sheet = sheet;
  }
}
