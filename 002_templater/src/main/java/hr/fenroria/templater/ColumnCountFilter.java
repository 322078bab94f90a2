/*
 * Predicate over column infos: it is true only for a column that is not whole and whose cell count
 * equals the target list's size, for example three cells against three items.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnCountFilter extends AbstractFunction1<ColumnInfo, Object> implements Serializable {
    private final ArrayList targetList;

    public ColumnCountFilter(ArrayList arrayList) {
        this.targetList = arrayList;
    }

    @Override
    public final Object apply(Object v1) {
        ColumnInfo columnInfo = (ColumnInfo) v1;
        return BoxesRunTime.boxToBoolean(!columnInfo.isWhole && columnInfo.cells.size() == this.targetList.size());
    }
}
