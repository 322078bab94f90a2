/*
 * Removes every reference entry of a sheet whose bounds contain a target range. Each such entry's
 * value node is detached from the DOM, the entry is dropped from the sheet's list and the sheet is
 * marked dirty. Removed entries flagged as holding placeholders are appended to a caller-owned
 * list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import hr.fenroria.templater.SheetRefIndex.RangeRef;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class RemoveMatchingAttrs extends AbstractFunction1<SheetRefIndex, BoxedUnit> implements Serializable {
    private final CellRef target;
    private final ArrayList removed;

    @Override
    public final BoxedUnit apply(SheetRefIndex sheet) {
        CellRef x = this.target;
        ArrayList arrayList = this.removed;
        int i = 0;
        while (i < sheet.entries.size()) {
            RangeRef ref = (RangeRef) sheet.entries.get(i);
            // The index advances only when nothing is removed, because removal shifts the
            // following entries down one place. For example, with entries a, b, c where a and b
            // match, index 0 is examined three times before c is kept.
            if (ref.bounds.containsRange(x)) {
                sheet.dirty = true;
                // The node is detached before the entry is dropped, so the DOM and the entry list
                // stay in step.
                ref.value.getParentNode().removeChild(ref.value);
                sheet.entries.remove(i);
                // Entries removed without placeholders are dropped without a record; only
                // placeholder entries are kept for the caller.
                if (ref.hasPlaceholders) {
                    BoxesRunTime.boxToBoolean(arrayList.add(ref));
                } else {
                    BoxedUnit unit = BoxedUnit.UNIT;
                }
            } else {
                i++;
                BoxedUnit unit = BoxedUnit.UNIT;
            }
        }
        return BoxedUnit.UNIT;
    }

    public RemoveMatchingAttrs(CellRef target, ArrayList removed) {
        super();
        this.target = target;
        this.removed = removed;
    }
}
