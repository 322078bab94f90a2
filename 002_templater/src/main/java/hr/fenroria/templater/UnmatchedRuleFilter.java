/*
 * True for a template that has no table writer, or whose writer's range is not contained in the
 * rule range; only templates inside that range are rejected.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class UnmatchedRuleFilter extends AbstractFunction1<CellTemplate, Object> implements Serializable {
    private final CellRef rule;

    public UnmatchedRuleFilter(CellRef range) {
        this.rule = range;
    }

    @Override
    public final Object apply(Object v1) {
        CellTemplate entry = (CellTemplate) v1;
        return BoxesRunTime.boxToBoolean(entry.nameInfo.tableWriter.isEmpty() || !this.rule.containsRange(((TableWriter) entry.nameInfo.tableWriter.get()).range));
    }
}
