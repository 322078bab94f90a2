/*
 * A predicate that is true when the item's node has a tagCount value, meaning the Option is
 * defined rather than empty.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasTagCount extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    @Override
    public final Object apply(TemplateItem item) {
        return BoxesRunTime.boxToBoolean(item.node.tagCount.isDefined());
    }

    public HasTagCount() {}
}
