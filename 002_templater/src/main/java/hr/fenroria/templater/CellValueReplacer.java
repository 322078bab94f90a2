/*
 * Scala callback bound to one cell template at construction; each apply passes its value to
 * replaceValue and returns Unit.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Hands every value it receives to the captured cell template.
 */
final class CellValueReplacer extends AbstractFunction1<Object, BoxedUnit> implements Serializable {
    private final CellTemplate cell;

    public CellValueReplacer(CellTemplate cellTemplate) {
        this.cell = cellTemplate;
    }

    @Override
    public final Object apply(Object v1) {
        // Nothing is converted here, so the value's type and any null reach replaceValue
        // unchanged.
        this.cell.replaceValue(v1);
        return BoxedUnit.UNIT;
    }
}
