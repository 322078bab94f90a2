/*
 * A predicate keeping CellRange2 values whose sheet is the very DocumentSource instance given at
 * construction, compared with == rather than equals.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final  class SheetIdentityFilter extends AbstractFunction1<CellRange2, Object>
    implements Serializable {
  @Override
  public final Object apply(Object v1) {
    return BoxesRunTime.boxToBoolean(((CellRange2)v1).sheet == sheet);
  }

  public SheetIdentityFilter(DocumentSource sheet) {
    this.sheet = sheet;
  }
  private final DocumentSource sheet;
}
