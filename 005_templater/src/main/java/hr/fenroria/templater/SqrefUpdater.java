/*
 * Calls updateSqref on each CellRange passed to it and returns Unit, so it can serve as a Scala
 * foreach body.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final  class SqrefUpdater extends AbstractFunction1<CellRange, BoxedUnit>
    implements Serializable {
  @Override
  public final Object apply(Object v1) {
    ((CellRange)(v1)).updateSqref();
    return BoxedUnit.UNIT;
  }

  public SqrefUpdater() {}
}
