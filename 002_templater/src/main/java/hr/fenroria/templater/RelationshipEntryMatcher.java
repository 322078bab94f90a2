/*
 * Predicate over a TableWriter that returns whether containsCell holds for the sheet and range
 * endpoint fixed at construction.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RelationshipEntryMatcher extends AbstractFunction1<TableWriter, Object> implements Serializable
{
    /**
     * The sheet and endpoint never change after construction. Every writer tested is checked
     * against the same pair, passed to containsCell in this order.
     */
    private final TemplateSource sheet$2;
    private final CellRef.RangeEndpoint endpoint$1;

    @Override
    public final Object apply(Object v1) {
        TableWriter tableWriter = (TableWriter)v1;
        RelationshipEntryMatcher self = this;
        return BoxesRunTime.boxToBoolean(tableWriter.containsCell(self.sheet$2, self.endpoint$1));
    }

    public RelationshipEntryMatcher(TemplateSource sheet$2, CellRef.RangeEndpoint endpoint$1) {
        this.sheet$2 = sheet$2;
        this.endpoint$1 = endpoint$1;
    }
}
