/*
 * Predicate over a TableWriter that passes exactly those writers whose isUsable returns true,
 * boxed for use as a Scala filter.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ValidityFilter extends AbstractFunction1<TableWriter, Object> implements Serializable
{
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(((TableWriter)v1).isUsable());
    }

    public ValidityFilter() {
    }
}
