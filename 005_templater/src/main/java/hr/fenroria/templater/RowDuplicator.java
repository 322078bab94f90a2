/*
 * Appends one copy of a binding's first cellCount cached points under parentNode, running an
 * ElementCloner for each index in order. This matches the cloning shiftBindings does inline.
 * Because each clone is numbered by the growing cell list, repeated calls keep idx values
 * consecutive.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

import scala.Function1;
import scala.Serializable;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final
class RowDuplicator extends AbstractFunction1$mcVI$sp implements Serializable {
    public final TemplateSheet.Binding binding;
    public final Node parentNode;

    public final void apply(final int numOfNewItems) {
        apply$mcVI$sp(numOfNewItems);
    }

    @Override
    public final void apply$mcVI$sp(final int numOfNewItems) {
        final Function1<Object, Object> cellFn = new ElementCloner(this);
        // cellCount is the size at construction, so only the original points are copied even after
        // earlier calls grew cells.
        for (int cellIndex = 0; cellIndex < this.binding.cellCount; ++cellIndex)
            cellFn.apply(BoxesRunTime.boxToInteger(cellIndex));
    }

    @Override
    public final Object apply(final Object v1) {
        apply(BoxesRunTime.unboxToInt(v1));
        return BoxedUnit.UNIT;
    }

    public RowDuplicator(final TemplateSheet.Binding binding, final Node parentNode) {
        this.binding = binding;
        this.parentNode = parentNode;
    }
}
