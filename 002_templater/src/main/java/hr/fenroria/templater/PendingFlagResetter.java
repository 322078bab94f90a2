/*
 * For an ElementState marked pending, calls refreshElement on each entry of its tables list in
 * index order and then clears pending. A second call does nothing until the flag is set again.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class PendingFlagResetter extends AbstractFunction1<ElementState, BoxedUnit> implements Serializable
{
    @Override
    public final Object apply(Object v1) {
        ElementState state;
        if((state = (ElementState)v1).pending) {
            for(int i = 0; i < state.tables.size(); i += 1)
                state.tables.get(i).refreshElement();
            // The flag is cleared only after the loop, so an exception thrown by refreshElement
            // leaves the state still pending.
            state.pending = false;
        }
        return BoxedUnit.UNIT;
    }

    public PendingFlagResetter() {
    }
}
