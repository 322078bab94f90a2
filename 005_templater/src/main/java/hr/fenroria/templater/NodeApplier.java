/*
 * Side-effecting callback that removes each TemplateCell it receives from the NodeStack given at
 * construction and returns Unit, for use in a foreach over cells.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class NodeApplier extends AbstractFunction1<TemplateCell, BoxedUnit> implements Serializable {
    private final NodeStack source;

    @Override
    public final Object apply(Object v1) {
        TemplateCell node = (TemplateCell) v1;
        this.source.remove(node);
        return BoxedUnit.UNIT;
    }

    public NodeApplier(NodeStack source) {
        this.source = source;
    }
}
