/*
 * Predicate that is true when the item's node has a defined optional part; it keeps no state, so
 * one instance can be reused.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasTagCountFunction extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    @Override
    public final Object apply(TemplateItem v1) {
        return BoxesRunTime.boxToBoolean(((TemplateItem) v1).node.optionalPart.isDefined());
    }

    public HasTagCountFunction() {}
}
