/*
 * Predicate over a TableWriter that is true when the writer's workbookPart is the same object as
 * the sheet of the CellRef in endpointRef$1 and its range isAbove that reference. The reference is
 * read from the ObjectRef on each call.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class TableRelationMatcher extends AbstractFunction1<TableWriter, Object> implements Serializable
{
    private final ObjectRef endpointRef$1;

    @Override
    public final Object apply(Object v1) {
        TableWriter tableWriter = (TableWriter)v1;
        CellRef elem = (CellRef)this.endpointRef$1.elem;
        return BoxesRunTime.boxToBoolean(tableWriter.workbookPart == elem.sheet && tableWriter.range.isAbove(elem));
    }

    public TableRelationMatcher(ObjectRef endpointRef$1) {
        this.endpointRef$1 = endpointRef$1;
    }
}
