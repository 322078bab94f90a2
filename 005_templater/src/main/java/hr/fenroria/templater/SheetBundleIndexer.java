/*
 * Runs TableIndexer over each table of a bundle, filling the shared tablesByName map that linking,
 * display-name mapping and table formula rewriting read later in the round.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SheetBundleIndexer extends AbstractFunction1<WorkbookTemplater.SheetBundle, BoxedUnit> implements Serializable {
    public final HashMap tablesByName;

    @Override
    public final BoxedUnit apply(WorkbookTemplater.SheetBundle sheetBundle) {
        ListOps.forEachItem(TextUtils.asArrayList(sheetBundle.tables), new TableIndexer(this));
        return BoxedUnit.UNIT;
    }

    public SheetBundleIndexer(HashMap hashMap) {
        this.tablesByName = hashMap;
    }
}
