/*
 * A predicate that accepts a template item only while its hidden field is false, boxing the result
 * for Scala collections.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IsUnflagged extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    @Override
    public final Object apply(TemplateItem item) {
        return BoxesRunTime.boxToBoolean(!item.hidden);
    }

    public IsUnflagged() {}
}
