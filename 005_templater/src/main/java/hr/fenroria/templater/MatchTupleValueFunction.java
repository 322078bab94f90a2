/*
 * Predicate over (DocumentSource, IndexedCell) pairs that keeps those whose first element equals
 * the captured target.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MatchTupleValueFunction extends AbstractFunction1<Tuple2<DocumentSource, CellRange.IndexedCell>, Object> implements Serializable {
    private final DocumentSource target;

    @Override
    public final Object apply(Object v1) {
        Tuple2 tuple2 = (Tuple2) v1;
        Object documentSource = tuple2._1();
        DocumentSource documentSource2 = this.target;
        // Both null counts as a match and one null as a mismatch; otherwise the tuple element's
        // equals decides, so equality follows DocumentSource's own definition.
        return BoxesRunTime.boxToBoolean(documentSource == null ? documentSource2 == null : documentSource.equals(documentSource2));
    }

    public MatchTupleValueFunction(DocumentSource target2) {
        this.target = target2;
    }
}
