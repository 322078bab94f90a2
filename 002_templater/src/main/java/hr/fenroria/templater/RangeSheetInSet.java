/*
 * A predicate on cell ranges that returns boxed true when the range's sheet is a member of the
 * given set, suitable as a Scala filter function.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RangeSheetInSet extends AbstractFunction1<CellRange, Object> implements Serializable {
    private final HashSet sheets;

    @Override
    public final Object apply(CellRange v1) {
        CellRange range = v1;
        // Membership is decided by the set's own lookup on the sheet object.
        return BoxesRunTime.boxToBoolean(sheets.contains(range.sheet));
    }

    public RangeSheetInSet(HashSet sheets) {
        super();
        this.sheets = sheets;
    }
}
