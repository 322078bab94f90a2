/*
 * Wraps an element state in a no-argument Scala function; every invocation, through either apply
 * form, calls refresh on that state, and the generic form returns BoxedUnit.UNIT.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.BoxedUnit;

final class ActionThunk extends AbstractFunction0$mcV$sp implements Serializable
{
  private ElementProcessor.ElementState state;

  public final void applyAction()
  {
    this.state.refresh();
  } 
  @Override
  public final void apply$mcV$sp() { applyAction(); } 
  @Override
  public final Object apply() { applyAction(); return BoxedUnit.UNIT; }

  public ActionThunk(ElementProcessor.ElementState state)
  {
    this.state = state;
  }
}
