/*
 * A predicate keeping CellRange2 values whose sheet is in the given set; the set's contains, and
 * so DocumentSource equality and hashing, decides each match.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final  class SheetSetFilter extends AbstractFunction1<CellRange2, Object>
    implements Serializable {
  @Override
  public final Object apply(Object v1) {
    final CellRange2 r = (CellRange2)v1;
    return BoxesRunTime.boxToBoolean(sheets.contains(r.sheet));
  }

  public SheetSetFilter(HashSet sheets) {
    this.sheets = sheets;
  }
  private final HashSet sheets;
}
