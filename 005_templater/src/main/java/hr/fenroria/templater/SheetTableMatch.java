/*
 * Predicate that selects the tables whose sheet part is the given sheet, compared by reference so
 * only that exact part object matches.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetTableMatch extends AbstractFunction1<RowInfo, Object> implements Serializable {
  private final DocumentSource sheet;

  @Override
  public final Object apply(RowInfo s) {
    return BoxesRunTime.boxToBoolean(s.sheetPart == sheet);
  }

  public SheetTableMatch(DocumentSource sheet) {
    super();
    this.sheet = sheet;
  }
}
