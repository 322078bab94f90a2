/*
 * Scala predicate that keeps a template item exactly when its target's enabled flag is set,
 * returning the answer boxed.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class FlagSelector extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(((TemplateItem) v1).target.enabled);
    }

    public FlagSelector() {}
}
