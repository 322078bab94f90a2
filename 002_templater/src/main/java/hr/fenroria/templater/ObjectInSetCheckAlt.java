/*
 * Makes the same containment test as ObjectInSetCheck against the owner's collected collection,
 * reading it live on each call, and holds no other state.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ObjectInSetCheckAlt extends AbstractFunction1<Object, Object> implements Serializable {
    private final CollectedHolder owner;

    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(owner.collected.contains(v1));
    }

    public ObjectInSetCheckAlt(CollectedHolder o) {
        super();
        owner = o;
    }
}
