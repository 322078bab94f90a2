/*
 * For one sheet, removes in place every formula in the resolver's list that has no cached result
 * and none of whose referenced formulas passes the RangeSheetInSet check against the key set.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class UnusedEntryPruner extends AbstractFunction1<Sheet, BoxedUnit> implements Serializable {
    private final NameResolver layout;
    private final HashSet keys;

    public UnusedEntryPruner(NameResolver nameResolver, HashSet hashSet) {
        this.layout = nameResolver;
        this.keys = hashSet;
    }

    @Override
    public final Object apply(Object v1) {
        Sheet sheet = (Sheet) v1;
        ArrayList formulas = this.layout.formulasFor(sheet);
        int index = 0;
        while (index < formulas.size()) {
            CellFormula record = (CellFormula) formulas.get(index);
            if (!Predef$.MODULE$.refArrayOps((Object[]) record.referencedFormulas).exists(new RangeSheetInSet(this.keys)) && !record.cachedResult.isDefined()) {
                // Removal shifts the next formula into this index, so the index advances only when
                // a formula is kept.
                formulas.remove(index);
            } else {
                index++;
            }
        }
        return BoxedUnit.UNIT;
    }
}
