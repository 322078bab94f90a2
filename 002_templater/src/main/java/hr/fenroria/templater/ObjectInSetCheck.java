/*
 * Predicate true when the owner's collected collection contains the given object; any object type
 * is accepted, and the owner is read on each call.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ObjectInSetCheck extends AbstractFunction1<Object, Object> implements Serializable {
    private final CollectedHolder owner;

    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(owner.collected.contains(v1));
    }

    public ObjectInSetCheck(CollectedHolder o) {
        super();
        owner = o;
    }
}
