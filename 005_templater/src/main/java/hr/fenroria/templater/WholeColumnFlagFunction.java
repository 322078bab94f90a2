/*
 * Predicate that selects TemplateCells that carry the name "whole-column", as reported by the
 * cell's hasName method.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class WholeColumnFlagFunction extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    @Override
    public final Object apply(TemplateCell v1) {
        return BoxesRunTime.boxToBoolean(((TemplateCell) v1).hasName("whole-column"));
    }

    public WholeColumnFlagFunction() {
    }
}
