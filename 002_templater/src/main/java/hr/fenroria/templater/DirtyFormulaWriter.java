/*
 * Scala one-argument function, returning Unit, that writes a cell formula back with the argument
 * false, but only when the formula is marked dirty.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class DirtyFormulaWriter extends AbstractFunction1<CellFormula, BoxedUnit> implements Serializable {
    @Override
    public final BoxedUnit apply(final CellFormula formula) {
        if (formula.dirty) {
            formula.writeBack(false);
        }
        return BoxedUnit.UNIT;
    }

    public DirtyFormulaWriter() {}
}
