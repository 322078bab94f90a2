/*
 * Function applied to a CellFormula that calls writeBack(false) on it and returns Unit, for Scala
 * foreach-style iteration.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ResetFlagAction extends AbstractFunction1<CellFormula, BoxedUnit> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        ((CellFormula) v1).writeBack(false);
        return BoxedUnit.UNIT;
    }

    public ResetFlagAction() {
    }
}
