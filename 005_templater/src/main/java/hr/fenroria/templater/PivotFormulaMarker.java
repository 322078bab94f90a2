/*
 * Function over one list of FormulaCell values that calls writeFormula(true) on every cell whose
 * formula contains the search text anywhere. renameSheet passes in the sheet name with its
 * apostrophes already doubled.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class PivotFormulaMarker extends AbstractFunction1<ArrayList<FormulaCell>, BoxedUnit> implements Serializable {
  private final String search;

  @Override
  public final BoxedUnit apply(ArrayList<FormulaCell> v0) {
    ArrayList pivots = (ArrayList)v0;

    for(int idx = 0; idx < pivots.size(); ++idx) {
      FormulaCell pivot = (FormulaCell)pivots.get(idx);
      if(pivot.formula.contains(this.search)) {
        pivot.writeFormula(true);
      }
    }

    return BoxedUnit.UNIT;
  }

  public PivotFormulaMarker(String search) {
    this.search = search;
  }
}
