/*
 * Boxed predicate, true when a template field's column lies right of the captured range according
 * to CellInfo.isRightOf, for use as a Scala filter.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SlotSpanMatcher extends AbstractFunction1<TemplateField, Object> implements Serializable {
    private final CellInfo range;

    @Override
    public final Object apply(TemplateField field) {
        return BoxesRunTime.boxToBoolean(field.column.isRightOf(range));
    }

    public SlotSpanMatcher(CellInfo range) {
        this.range = range;
    }
}
