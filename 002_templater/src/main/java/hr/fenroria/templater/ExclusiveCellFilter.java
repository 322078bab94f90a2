/*
 * A Scala predicate over ColumnInfo that keeps ranges only partly overlapping the captured
 * context: they must overlap it, and neither range may contain the other.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ExclusiveCellFilter extends AbstractFunction1<ColumnInfo, Object> implements Serializable
{
    private final CellRange context;

    @Override
    public final Object apply(Object input)
    {
        ColumnInfo c = (ColumnInfo) input;
        return c.range.overlaps(context) && !c.range.containsRange(context) && !context.containsRange(c.range);
    }

    public ExclusiveCellFilter(CellRange context)
    {
        this.context = context;
    }
}
