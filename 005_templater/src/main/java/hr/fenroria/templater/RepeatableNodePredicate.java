/*
 * True only for cells whose state is modified and which are outside a named scope; the scope check
 * runs only for modified cells.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RepeatableNodePredicate extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplateCell node;
        return BoxesRunTime.boxToBoolean((node = (TemplateCell) v1).cellState.modified && !node.inNamedScope);
    }

    public RepeatableNodePredicate() {}
}
