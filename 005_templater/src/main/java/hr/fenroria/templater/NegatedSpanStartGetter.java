/*
 * Returns the negated start row, boxed, so sorting by this key orders spans from the bottom row
 * upward.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NegatedSpanStartGetter extends AbstractFunction1<CellInfo, Object> implements Serializable {
    @Override
    public final Object apply(CellInfo v1) {
        return BoxesRunTime.boxToInteger(-v1.startRow);
    }

    public NegatedSpanStartGetter() {
    }
}
