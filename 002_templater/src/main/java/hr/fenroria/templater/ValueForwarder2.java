/*
 * Function that passes each value it receives, unchanged, to the CellTemplate's replaceValue and
 * returns Unit.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ValueForwarder2 extends AbstractFunction1<Object, BoxedUnit> implements Serializable {
    private final CellTemplate sink;

    @Override
    public final Object apply(Object v1) {
        sink.replaceValue(v1);
        return BoxedUnit.UNIT;
    }

    public ValueForwarder2(CellTemplate sink) {
        this.sink = sink;
    }
}
