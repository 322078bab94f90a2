/*
 * A Scala predicate over ColumnInfo entries that keeps a range only when it strictly encloses the
 * captured context range, containing it without being the same range.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class CellNotInBothFilter extends AbstractFunction1<ColumnInfo, Object> implements Serializable
{
    private final CellRange context;

    @Override
    public final Object apply(Object input)
    {
        ColumnInfo rci = (ColumnInfo) input;
        return !rci.range.sameRange(context) && rci.range.containsRange(context);
    }

    public CellNotInBothFilter(CellRange context)
    {
        this.context = context;
    }
}
