/*
 * Predicate that is true when the target list holds an item that a CellRefMatcher built from the
 * given range accepts; the check passes the list through the identity conversion first.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ListMembershipFilter extends AbstractFunction1<CellRef, Object> implements Serializable {
    private final ArrayList targets;

    public ListMembershipFilter(ArrayList arrayList) {
        this.targets = arrayList;
    }

    @Override
    public final Object apply(Object v1) {
        CellRef range = (CellRef) v1;
        return BoxesRunTime.boxToBoolean(ModelParts.SheetModelPart.INSTANCE.exists(ColumnUtil.INSTANCE.identityList(this.targets), new CellRefMatcher(range)));
    }
}
