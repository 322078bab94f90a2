package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * True when the formula text contains the given pattern.
 */
final class TfClosure5 extends AbstractFunction1<CharSequence, Object> implements Serializable {
    private final CellFormula formula;

    @Override
    public final Object apply(final CharSequence pattern) {
        return formula.formulaText.contains(pattern);
    }

    public TfClosure5(final CellFormula formula) {
        this.formula = formula;
    }
}
