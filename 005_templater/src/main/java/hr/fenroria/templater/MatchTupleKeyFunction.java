/*
 * Predicate over (DocumentSource, IndexedCell) pairs that is true when the pair's first element
 * equals the captured target.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MatchTupleKeyFunction extends AbstractFunction1<Tuple2<DocumentSource, CellRange.IndexedCell>, Object> implements Serializable {
    private final DocumentSource target;

    @Override
    public final Object apply(Object v1) {
        Tuple2 tuple2 = (Tuple2) v1;
        Object documentSource = tuple2._1();
        DocumentSource documentSource2 = this.target;
        // Null-safe comparison: two nulls match, a null on one side only does not, and otherwise
        // equals on the pair's first element decides.
        return BoxesRunTime.boxToBoolean(documentSource == null ? documentSource2 == null : documentSource.equals(documentSource2));
    }

    public MatchTupleKeyFunction(DocumentSource target2) {
        this.target = target2;
    }
}
