/*
 * A predicate that reports the binding flag of a template item's node, boxed so it can serve as a
 * Scala function.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IsBound extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    @Override
    public final Object apply(TemplateItem item) {
        return BoxesRunTime.boxToBoolean(item.node.binding);
    }

    public IsBound() {}
}
