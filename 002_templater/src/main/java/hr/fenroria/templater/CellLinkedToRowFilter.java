/*
 * Predicate over a TableWriter that returns, as a boxed Boolean, whether the writer's range
 * overlaps the cell reference given at construction.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CellLinkedToRowFilter extends AbstractFunction1<TableWriter, Object> implements Serializable
{
    private final CellRef row;

    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(((TableWriter)v1).range.overlaps(this.row));
    }

    public CellLinkedToRowFilter(CellRef row) {
        this.row = row;
    }
}
