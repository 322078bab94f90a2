/*
 * Function over one list of FormulaCell values that calls writeFormula(false) on each.
 * clearPivotFlags applies it to every part's list, resetting what PivotFormulaMarker set with
 * true.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class PivotFlagClearer extends AbstractFunction1<ArrayList<FormulaCell>, BoxedUnit> implements Serializable {
  @Override
  public final BoxedUnit apply(ArrayList<FormulaCell> v0) {
    ArrayList pivots = (ArrayList)v0;

    for(int idx = 0; idx < pivots.size(); ++idx) {
      FormulaCell pivot = (FormulaCell)pivots.get(idx);
      pivot.writeFormula(false);
    }

    return BoxedUnit.UNIT;
  }

  public PivotFlagClearer() {}
}
