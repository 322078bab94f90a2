/*
 * Predicate true when the item's node has a defined optional part; it makes the same test as
 * HasTagCountFunction and keeps no state.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasOptionalPartFunction extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    @Override
    public final Object apply(TemplateItem v1) {
        return BoxesRunTime.boxToBoolean(v1.node.optionalPart.isDefined());
    }

    public HasOptionalPartFunction() {}
}
