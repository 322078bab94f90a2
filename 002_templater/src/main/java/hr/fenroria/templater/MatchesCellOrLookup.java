/*
 * Predicate over formulas that matches a formula sharing the captured range, or one whose cached
 * result is a key in an optional lookup map.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MatchesCellOrLookup extends AbstractFunction1<CellFormula, Object> implements Serializable {
    private final CellRef ref;
    private final Option lookup;

    @Override
    public final Object apply(CellFormula cell) {
        // The range check comes first; the map is consulted only when the lookup Option and the
        // cached result are both defined, so an empty lookup can only fall back on the range
        // check.
        boolean z = cell.matchesSharedRange(this.ref) || (this.lookup.isDefined() && cell.cachedResult.isDefined() && ((HashMap) this.lookup.get()).containsKey(cell.cachedResult.get()));
        return BoxesRunTime.boxToBoolean(z);
    }

    public MatchesCellOrLookup(CellRef ref, Option lookup) {
        super();
        this.ref = ref;
        this.lookup = lookup;
    }
}
