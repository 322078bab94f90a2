/*
 * Calls initialize on the processor it is given and always returns Unit, discarding anything
 * initialize yields.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class TxInitializer extends AbstractFunction1<Processor, BoxedUnit> implements Serializable {
    public TxInitializer() {
    }

    @Override
    public final Object apply(Object v1) {
        ((Processor) v1).initialize();
        return BoxedUnit.UNIT;
    }
}
