/*
 * Predicate over a RefTree node that is true when the node's range ends at a column index greater
 * than the row's start column. Equal values give false, for example end 5 and start 5.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RowThresholdPredicate extends AbstractFunction1<RefTree.RefNode, Object> implements Serializable
{
    private final CellRef row;

    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(((RefTree.RefNode)v1).range.endColIndex > this.row.startColIndex);
    }

    public RowThresholdPredicate(CellRef row) {
        this.row = row;
    }
}
