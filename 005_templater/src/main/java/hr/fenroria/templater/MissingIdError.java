/*
 * Fallback for a lookup by Id attribute. Apply always throws IllegalArgumentException naming the
 * id and never returns, which matches its Nothing$ result type.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingIdError extends AbstractFunction0<Nothing$> implements Serializable {
  private final String id;

  @Override
  public final Nothing$ apply() {
    throw new IllegalArgumentException((new StringBuilder()).append("can\'t find attribute Id ").append(this.id).toString());
  }

  public MissingIdError(String id) {
    this.id = id;
  }
}
