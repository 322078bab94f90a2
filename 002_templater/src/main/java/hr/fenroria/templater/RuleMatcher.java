/*
 * Decides whether a cell template belongs to one particular table by comparing the template's
 * table reference with that table by identity.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

// checks whether a cell template belongs to the given table
final class RuleMatcher extends AbstractFunction1<CellTemplate, Object> implements Serializable {


    private final TableWriter rule;

    @Override
    public final Object apply(CellTemplate c) {

        // This uses reference equality, not equals, and calls get on the table reference without
        // checking that it is defined.
        final boolean matches = c.nodeInfo.tableRef.get() == rule;
        return BoxesRunTime.boxToBoolean(matches);
    }

    public RuleMatcher(TableWriter rule) {
        this.rule = rule;
    }
}
