/*
 * Calls writeFormula(false) on each FormulaCell, so only cells flagged as modified (shifted ranges
 * or error type) get their XML rewritten.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final  class FlushFormula extends AbstractFunction1<FormulaCell, BoxedUnit>
    implements Serializable {
  @Override
  public final Object apply(Object v1) {
    ((FormulaCell)(v1)).writeFormula(false);
    return BoxedUnit.UNIT;
  }

  public FlushFormula() {}
}
