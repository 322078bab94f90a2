/*
 * A Scala one-argument function that adds each value it gets to one LinkedHashSet, so passing it
 * to foreach copies a collection into that set in iteration order.
 */
package hr.fenroria.templater;

import java.util.LinkedHashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SetAdder extends AbstractFunction1<Object, Object> implements Serializable {
    private final LinkedHashSet set;

    @Override
    public final Object apply(Object v1) {
        // Returns the add result boxed, so it is true only for a value not already in the set.
        return BoxesRunTime.boxToBoolean(this.set.add(v1));
    }

    public SetAdder(LinkedHashSet set) {
        this.set = set;
    }
}
