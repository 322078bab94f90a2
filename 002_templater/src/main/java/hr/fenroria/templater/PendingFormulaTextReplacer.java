/*
 * Scala one-argument function that runs the same dirty-or-contains check as the immediate replacer
 * but does not write back. It returns the boxed result of replaceText when it tries a replacement
 * and BoxedUnit.UNIT otherwise, so callers get either a Boolean or Unit.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class PendingFormulaTextReplacer extends AbstractFunction1<CellFormula, Object> implements Serializable {
    private final TableWriter writer;
    private final String oldText;
    private final String newText;

    @Override
    public final Object apply(final CellFormula formula) {
        if (formula.dirty || formula.formulaText.contains(oldText)) {
            return formula.replaceText(oldText, newText, writer.buffer);
        } else
            return BoxedUnit.UNIT;
    }


    public PendingFormulaTextReplacer(final TableWriter writer, final String oldText, final String newText) {
        this.writer = writer;
        this.oldText = oldText;
        this.newText = newText;
    }
}
