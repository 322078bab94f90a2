/*
 * Maps a (DocumentSource, IndexedCell) pair to the row of its cell as a boxed Integer, for use as
 * a key when sorting or grouping pairs by row.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ExtractFirstCoordFunction extends AbstractFunction1<Tuple2<DocumentSource, CellRange.IndexedCell>, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToInteger(((CellRange.IndexedCell) ((Tuple2) v1)._2()).row);
    }

    public ExtractFirstCoordFunction() {
    }
}
