/*
 * A predicate that accepts a range only when it lies on exactly the given sheet object, compared
 * by reference, and does not span a whole column.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SameSheetRangeFilter extends AbstractFunction1<CellRange, Object> implements Serializable {
    private final TemplateSource sheet;

    @Override
    public final Object apply(Object v1) {
        CellRange range = (CellRange) v1;
        // Ranges on other sheets and whole-column ranges both yield boxed false.
        return BoxesRunTime.boxToBoolean(range.sheet == this.sheet && !range.wholeColumn);
    }

    public SameSheetRangeFilter(TemplateSource sheet) {
        super();
        this.sheet = sheet;
    }
}
