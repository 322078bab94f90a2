/*
 * Predicate over TemplateCell that asks the TableScope's outer object whether it owns the cell.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class OwnerCheckFunction extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    private final TableScope scope;

    @Override
    public final Object apply(Object v1) {
        TemplateCell js1 = (TemplateCell) v1;
        // Delegates to matchesOwner on scope.this$0 and boxes the boolean, because the generic
        // apply must return an Object.
        return BoxesRunTime.boxToBoolean(this.scope.this$0.matchesOwner(js1));
    }

    public OwnerCheckFunction(TableScope scope) {
        this.scope = scope;
    }
}
