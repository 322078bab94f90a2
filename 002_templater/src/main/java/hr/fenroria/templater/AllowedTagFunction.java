/*
 * Predicate that accepts an item only when its node is enabled and its name is in the captured
 * set; a disabled node fails before the set is looked up.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AllowedTagFunction extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    private final HashSet allowedSet;

    @Override
    public final Object apply(Object v1) {
        TemplateItem item = (TemplateItem) v1;
        return BoxesRunTime.boxToBoolean(item.node.enabled && allowedSet.contains(item.name));
    }

    public AllowedTagFunction(HashSet set) {
        super();
        allowedSet = set;
    }
}
