/*
 * Boxed test of whether a cell carries the name no-repeat, as decided by TemplateCell.hasName, for
 * use as a filter over cells.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NoRepeatPredicate extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(((TemplateCell) v1).hasName("no-repeat"));
    }

    public NoRepeatPredicate() {}
}
