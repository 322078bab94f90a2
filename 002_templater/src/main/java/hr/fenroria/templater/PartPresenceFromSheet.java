/*
 * Predicate reporting whether a sheet name appears among the workbook's sheetIds, reached through
 * the owning SheetFormulaRewriter's context. The Boolean is boxed for Function1's Object result.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PartPresenceFromSheet extends AbstractFunction1<String, Object> implements Serializable {
    private final SheetFormulaRewriter owner;

    @Override
    public final Object apply(Object v1) {
        final String sheetName = (String) v1;
        return BoxesRunTime.boxToBoolean(owner.context.parent.workbook.sheetIds.contains(sheetName));
    }

    public PartPresenceFromSheet(SheetFormulaRewriter owner) {
        this.owner = owner;
    }
}
