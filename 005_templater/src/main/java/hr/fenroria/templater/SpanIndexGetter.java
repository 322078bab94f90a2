/*
 * Returns the index from a template cell's cellState, boxed as an Integer, for use as a sort or
 * grouping key.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SpanIndexGetter extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    @Override
    public final Object apply(TemplateCell v1) {
        return BoxesRunTime.boxToInteger(v1.cellState.getIndex());
    }

    public SpanIndexGetter() {
    }
}
