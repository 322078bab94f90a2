/*
 * Behaves like its sibling thunk: each call, through either apply form, runs flushIfDirty on the
 * held range reference, and the generic apply returns BoxedUnit.UNIT.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.BoxedUnit;

final class ActionThunk3 extends AbstractFunction0$mcV$sp
  implements Serializable
{
  private RangeProcessor.RangeRef state;

  public final void applyAction()
  {
    this.state.flushIfDirty();
  } 
  @Override
  public final void apply$mcV$sp() { applyAction(); } 
  @Override
  public final Object apply() { applyAction(); return BoxedUnit.UNIT; }

  public ActionThunk3(RangeProcessor.RangeRef state)
  {
    this.state = state;
  }
}
