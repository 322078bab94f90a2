/*
 * Function that blanks a cell template by replacing its value with the empty string, returning
 * BoxedUnit as a Scala Unit function.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class CellValueClearer extends AbstractFunction1<CellTemplate, BoxedUnit> implements Serializable {
    @Override
    public final BoxedUnit apply(CellTemplate template) {
        template.replaceValue((Object) "");
        return BoxedUnit.UNIT;
    }

    public CellValueClearer() {
        super();
    }
}
