/*
 * Function applied to one list of CellRange values that calls updateSqref on each, in list order.
 * It fits forEachItem over a map of per-part lists such as Workbook.charts.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class CellRangeUpdater extends AbstractFunction1<ArrayList<CellRange>, BoxedUnit> implements Serializable {
  @Override
  public final BoxedUnit apply(Object v) {
    ArrayList charts = (ArrayList)v;

    for(int idx = 0; idx < charts.size(); ++idx) {
      CellRange chart = (CellRange)charts.get(idx);
      chart.updateSqref();
    }

    return BoxedUnit.UNIT;
  }

  public CellRangeUpdater() {}
}
