/*
 * Maps a TemplateCell to ArrayOps over its cellState.columns, so the fields of many cells can be
 * flattened with Scala collection operations.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.collection.mutable.ArrayOps;
import scala.runtime.AbstractFunction1;

final class ColumnCellsOpsFunction extends AbstractFunction1<TemplateCell, ArrayOps<TemplateField>> implements Serializable {

    @Override
    public final ArrayOps<TemplateField> apply(TemplateCell v1) {
        TemplateCell js1 = v1;
        return Predef$.MODULE$.refArrayOps((TemplateField[]) js1.cellState.columns);
    }

    public ColumnCellsOpsFunction() {
    }
}
