/*
 * Accepts a template item only when its node is unbound and its key is in the wanted set. A bound
 * item is always rejected, whatever its key.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NotSkippedInSet extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    private final HashSet wanted;

    @Override
    public final Object apply(TemplateItem item) {
        return BoxesRunTime.boxToBoolean(!item.node.binding && this.wanted.contains(item.key));
    }

    public NotSkippedInSet(HashSet wanted) {
        this.wanted = wanted;
    }
}
