/*
 * Function that maps a TableWriter to its range field, so it can be used wherever a Scala function
 * over writers is expected.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class GetCellRef extends AbstractFunction1<TableWriter, CellRef> implements Serializable {
    @Override
    public final CellRef apply(TableWriter writer) {
        return writer.range;
    }

    public GetCellRef() {
        super();
    }
}
