/*
 * Maps a TemplateCell to ArrayOps over its cellState.columns array, a form that Scala collection
 * operations such as flatMap accept when collecting all cells' fields.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.collection.mutable.ArrayOps;
import scala.runtime.AbstractFunction1;

final class ColumnCellsFunction extends AbstractFunction1<TemplateCell, ArrayOps<TemplateField>> implements Serializable {

    @Override
    public final ArrayOps<TemplateField> apply(TemplateCell v1) {
        TemplateCell js1 = v1;
        return Predef$.MODULE$.<TemplateField>refArrayOps((TemplateField[]) js1.cellState.columns);
    }

    public ColumnCellsFunction() {
    }
}
