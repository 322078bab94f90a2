/*
 * Predicate over a CellRange that is true only when every captured pair satisfies a
 * ColumnFilterMatch built for that range.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AllPairsMatchFunction extends AbstractFunction1<CellRange, Object> implements Serializable {
    private final Tuple2[] pairs;

    @Override
    public final Object apply(Object v1) {
        CellRange l = (CellRange) v1;
        // forall stops at the first failing pair; with an empty pairs array the result is always
        // true.
        return BoxesRunTime.boxToBoolean(Predef$.MODULE$.refArrayOps((Object[]) this.pairs).forall(new ColumnFilterMatch(l)));
    }

    public AllPairsMatchFunction(Tuple2[] pairs2) {
        this.pairs = pairs2;
    }
}
