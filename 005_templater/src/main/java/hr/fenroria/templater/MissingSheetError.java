/*
 * Fallback used by findSheetPart when no sheet matches the name case-insensitively. Apply always
 * throws IllegalArgumentException with that name and never returns.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingSheetError extends AbstractFunction0<Nothing$> implements Serializable {
  private final String name;

  @Override
  public final Nothing$ apply() {
    throw new IllegalArgumentException((new StringBuilder()).append("Can\'t find sheet named ").append(this.name).toString());
  }

  public MissingSheetError(String name) {
    this.name = name;
  }
}
