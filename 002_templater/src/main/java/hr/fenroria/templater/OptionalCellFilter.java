/*
 * A Scala predicate over ColumnInfo that keeps a range when the captured Option holds an equal
 * range, or when the range contains the context without being the same range. With None, only the
 * second test decides.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class OptionalCellFilter extends AbstractFunction1<ColumnInfo, Object> implements Serializable
{
    private final Option option;
    private final CellRange context;

    @Override
    public final Object apply(Object input)
    {
        ColumnInfo rci = (ColumnInfo) input;
        return option.contains(rci.range) || !rci.range.sameRange(context) && rci.range.containsRange(context);
    }

    public OptionalCellFilter(Option option, CellRange context)
    {
        this.option = option;
        this.context = context;
    }
}
