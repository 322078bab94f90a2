/*
 * Boxed predicate that is true for null and for any value not implementing java.util.List, so as a
 * filter it keeps only non-list values.
 */
package hr.fenroria.templater;

import java.util.List;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NotJavaListPredicate extends AbstractFunction1<Object, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(v1 == null || !(v1 instanceof List));
    }

    public NotJavaListPredicate() {}
}
