/*
 * Maps a CellRange to the number of cells it covers, columnCount times rowCount; for example 3
 * columns by 4 rows gives 12.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AreaFunction extends AbstractFunction1<CellRange, Object> implements Serializable {
    @Override
    public final Object apply(CellRange v1) {
        CellRange r = v1;
        return BoxesRunTime.boxToInteger(r.columnCount() * r.rowCount());
    }

    public AreaFunction() {
    }
}
