/*
 * Fallback function that never returns: applying it always throws IllegalArgumentException saying
 * the item is not a row.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class RowRequiredError2 extends AbstractFunction0<Nothing$> implements Serializable {
  @Override
  public final Nothing$ apply() {
    throw new IllegalArgumentException("Item is not a row");
  }
public RowRequiredError2() {}
}
