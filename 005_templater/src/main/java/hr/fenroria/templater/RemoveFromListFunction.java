/*
 * Removes the given object from the captured ArrayList and returns whether an element was removed,
 * as a boxed Boolean.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RemoveFromListFunction extends AbstractFunction1<Object, Object> implements Serializable {
    private final ArrayList list;

    @Override
    public final Object apply(Object v1) {
        // v1 is typed Object, so this calls remove(Object), which drops the first equal element;
        // it does not remove by index.
        return BoxesRunTime.boxToBoolean(this.list.remove(v1));
    }

    public RemoveFromListFunction(ArrayList list) {
        this.list = list;
    }
}
