/*
 * Predicate over a name string that is true when the enclosing RangeTextBuilder's template
 * rangeSource reports the name as taken. The builder's state is read on each call, so the result
 * follows later registrations.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnNameFilter extends AbstractFunction1<String, Object> implements Serializable
{
    private final RangeTextBuilder $outer;

    @Override
    public final Object apply(Object v1) {
        String s = (String)v1;
        return BoxesRunTime.boxToBoolean(this.$outer.template.rangeSource.isNameTaken(s));
    }

    public ColumnNameFilter(RangeTextBuilder $outer) {
        this.$outer = $outer;
    }
}
