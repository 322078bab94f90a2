/*
 * Predicate over a CellFormula that is true when any entry of referencedFormulas passes
 * SameSheetRangeFilter for the row's sheet, or when the formula has a cached result. A cached
 * result alone is enough to make it true.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RowMatchPredicate extends AbstractFunction1<CellFormula, Object> implements Serializable
{
    private final CellRef row;

    @Override
    public final Object apply(Object v1) {
        CellFormula formula = (CellFormula)v1;
        TemplateSource sheet = this.row.sheet;
        return BoxesRunTime.boxToBoolean(Predef$.MODULE$.refArrayOps(formula.referencedFormulas).exists(new SameSheetRangeFilter(sheet)) || formula.cachedResult.isDefined());
    }

    public RowMatchPredicate(CellRef row) {
        this.row = row;
    }
}
