/*
 * Function that resolves a name through the workbook of the owning SheetFormulaRewriter's context
 * and returns whatever resolveName yields for it.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class PartNameResolver extends AbstractFunction1<String, String> implements Serializable {
    private final SheetFormulaRewriter owner;

    @Override
    public final String apply(String v1) {
        final String name = v1;
        return owner.context.parent.workbook.resolveName(name);
    }

    public PartNameResolver(SheetFormulaRewriter owner) {
        this.owner = owner;
    }
}
