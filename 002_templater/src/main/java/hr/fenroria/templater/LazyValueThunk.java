/*
 * Returns an element's cell position on demand, refreshing the state first whenever it is flagged
 * dirty so the position is not read from stale state.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class LazyValueThunk extends AbstractFunction0<CellLayout.CellPosition> implements Serializable {
  private final ElementProcessor.ElementState state;

  @Override
  public final CellLayout.CellPosition apply() {
    if (this.state.dirty) {
      this.state.refresh();
    }
    return (CellLayout.CellPosition)this.state.position;
  }

  public LazyValueThunk(final ElementProcessor.ElementState state) {
    this.state = state;
  }
}
