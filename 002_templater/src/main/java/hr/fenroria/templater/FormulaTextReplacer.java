/*
 * Scala one-argument function, returning Unit, that replaces one text with another inside a cell
 * formula and writes the formula back when the replacement reports success. It uses the writer's
 * shared scratch buffer.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class FormulaTextReplacer extends AbstractFunction1<CellFormula, BoxedUnit> implements Serializable {
    private final TableWriter writer;
    private final String oldText;
    private final String newText;

    @Override
    public final BoxedUnit apply(final CellFormula formula) {
        // Formulas already marked dirty are processed even when the old text is absent, so edits
        // pending from earlier steps still reach the write-back.
        if (formula.dirty || formula.formulaText.contains(oldText)) {
            if (formula.replaceText(oldText, newText, writer.buffer)) {
                formula.writeBack(false);
            }
        }
        return BoxedUnit.UNIT;
    }

    public FormulaTextReplacer(final TableWriter writer, final String oldText, final String newText) {
        this.writer = writer;
        this.oldText = oldText;
        this.newText = newText;
    }
}
