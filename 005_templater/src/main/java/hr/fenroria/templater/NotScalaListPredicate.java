/*
 * Boxed predicate that is true for null or anything that is not a scala.collection.immutable.List,
 * so Java lists and other Scala sequences count as non-lists.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.immutable.List;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NotScalaListPredicate extends AbstractFunction1<Object, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(v1 == null || !(v1 instanceof List));
    }

    public NotScalaListPredicate() {}
}
