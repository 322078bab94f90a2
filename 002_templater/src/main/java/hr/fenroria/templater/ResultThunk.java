/*
 * A no-argument Scala function that reads the range reference's current bounds on every call and
 * casts them to a cell position.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class ResultThunk extends AbstractFunction0<CellLayout.CellPosition>
  implements Serializable
{
  private final RangeProcessor.RangeRef state;

  @Override
  public final CellLayout.CellPosition apply()
  {
    return (CellLayout.CellPosition)this.state.bounds();
  }

  public ResultThunk(RangeProcessor.RangeRef state)
  {
    this.state = state;
  }
}
