/*
 * Takes a pair of a key and a buffer of CellInfo and returns the buffer's first CellInfo,
 * discarding the key.
 */
package hr.fenroria.templater;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.IndexedSeqOptimized;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.AbstractFunction1;

final class FirstRowSelector extends AbstractFunction1<Tuple2<String, ArrayBuffer<CellInfo>>, CellInfo> implements Serializable {
    @Override
    public final CellInfo apply(Tuple2<String, ArrayBuffer<CellInfo>> tuple) {
        // A null tuple raises MatchError, as a failed pattern match would, and an empty buffer
        // fails in head.
        if (tuple != null) {
            return (CellInfo) ((IndexedSeqOptimized) tuple._2()).head();
        }
        throw new MatchError(tuple);
    }

    public FirstRowSelector() {
    }
}
