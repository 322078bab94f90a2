/*
 * Adds the range of each ColumnInfo it receives to the target collector's entries and returns
 * add's result, boxed.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AddKeyAction extends AbstractFunction1<ColumnInfo, Object> implements Serializable {
  private final CellRangeCollector target;

  public final Object apply(ColumnInfo t) {
    return BoxesRunTime.boxToBoolean(this.target.entries.add(t.range));
  }

  public AddKeyAction(CellRangeCollector target) {
    this.target = target;
  }
}
