/*
 * Sets each template cell's value to the empty string and returns Unit, for use with foreach over
 * cells.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ClearText extends AbstractFunction1<TemplateCell, BoxedUnit> implements Serializable {
    @Override
    public final BoxedUnit apply(TemplateCell cell) {
        cell.setValue((Object) "");
        return BoxedUnit.UNIT;
    }

    public ClearText() {
    }
}
