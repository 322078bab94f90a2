/*
 * Scala one-argument function bound to one cell formula; it reports, as a boxed Boolean, whether
 * that formula's current text contains the given character sequence.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class FormulaContainsPredicate extends AbstractFunction1<CharSequence, Object> implements Serializable {
    private final CellFormula formula;

    @Override
    public final Object apply(final CharSequence pattern) {
        return formula.formulaText.contains(pattern);
    }

    public FormulaContainsPredicate(final CellFormula formula) {
        this.formula = formula;
    }
}
