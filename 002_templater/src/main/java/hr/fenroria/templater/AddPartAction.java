/*
 * Adds each CellRange it receives to the target collector's entries and returns add's result,
 * boxed.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AddPartAction extends AbstractFunction1<CellRange, Object> implements Serializable {
  private final CellRangeCollector target;

  public final Object apply(CellRange r) {
    return BoxesRunTime.boxToBoolean(this.target.entries.add(r));
  }

  public AddPartAction(CellRangeCollector target) {
    this.target = target;
  }
}
