/*
 * A zero-argument Scala function that always throws IllegalArgumentException when applied, usable
 * wherever a missing next sheet must abort.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final  class NextSheetMissing extends AbstractFunction0<Nothing$>
    implements Serializable {
  @Override
  public final Nothing$ apply() {
    throw new IllegalArgumentException("Can\'t find next sheet");
  }

  public NextSheetMissing() {}
}
