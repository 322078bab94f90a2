/*
 * Returns a CellInfo's start row boxed as an Integer, usable as a sort or grouping key.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SpanStartGetter extends AbstractFunction1<CellInfo, Object> implements Serializable {
    @Override
    public final Object apply(CellInfo v1) {
        return BoxesRunTime.boxToInteger(v1.startRow);
    }

    public SpanStartGetter() {
    }
}
