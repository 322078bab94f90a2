/*
 * Predicate true when the item carries the page-break attribute, as reported by the item's
 * hasAttribute; it keeps no state.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PageBreakFunction extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(((TemplateItem) v1).hasAttribute("page-break"));
    }

    public PageBreakFunction() {}
}
