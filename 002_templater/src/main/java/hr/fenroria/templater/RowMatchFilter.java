/*
 * Predicate over a TableWriter that is true when the writer's workbookPart is the same object as
 * the row reference's sheet, compared by identity, and the writer's range isBelow that row.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RowMatchFilter extends AbstractFunction1<TableWriter, Object> implements Serializable
{
    private final CellRef row;

    @Override
    public final Object apply(Object v1) {
        TableWriter tableWriter = (TableWriter)v1;
        CellRef row = this.row;
        return BoxesRunTime.boxToBoolean(tableWriter.workbookPart == row.sheet && tableWriter.range.isBelow(row));
    }

    public RowMatchFilter(CellRef row) {
        this.row = row;
    }
}
