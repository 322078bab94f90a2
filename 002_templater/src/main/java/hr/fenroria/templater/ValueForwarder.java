/*
 * Scala setter function that hands any value it receives to the wrapped cell template's
 * replaceValue and returns Unit; NodeAppender installs it in each ValuedPart.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ValueForwarder extends AbstractFunction1<Object, BoxedUnit> implements Serializable {
    private final CellTemplate target;

    @Override
    public final Object apply(Object v1) {
        this.target.replaceValue(v1);
        return BoxedUnit.UNIT;
    }

    public ValueForwarder(CellTemplate target) {
        super();
        this.target = target;
    }
}
