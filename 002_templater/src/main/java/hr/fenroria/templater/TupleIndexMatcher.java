/*
 * Predicate true when a clone entry's index equals the int in the captured tuple's second slot;
 * for a tuple (x, 3), only clone data with index 3 passes.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TupleIndexMatcher extends AbstractFunction1<DocxTemplate.CloneData, Object> implements Serializable {
    private final Tuple2 tuple;

    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(((DocxTemplate.CloneData) v1).index == tuple._2$mcI$sp());
    }

    public TupleIndexMatcher(Tuple2 tuple) {
        super();
        this.tuple = tuple;
    }
}
