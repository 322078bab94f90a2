/*
 * Calls addItem with the captured index on each template field and returns Unit, for use with
 * foreach over fields.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SlotRemover extends AbstractFunction1<TemplateField, BoxedUnit> implements Serializable {
    private final int index;

    public SlotRemover(int index) {
        this.index = index;
    }

    @Override
    public final BoxedUnit apply(TemplateField field) {
        field.addItem(index);
        return BoxedUnit.UNIT;
    }
}
