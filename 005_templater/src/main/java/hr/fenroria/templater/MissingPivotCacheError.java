/*
 * Fallback for an orElse-style lookup that always throws IllegalArgumentException naming the
 * missing pivot cache id. Its Nothing$ return type marks that apply never returns normally.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingPivotCacheError extends AbstractFunction0<Nothing$> implements Serializable {
  private final String cacheId;

  @Override
  public final Nothing$ apply() {
    throw new IllegalArgumentException((new StringBuilder()).append("Can\'t find pivot cache ").append(this.cacheId).toString());
  }

  public MissingPivotCacheError(String cacheId) {
    this.cacheId = cacheId;
  }
}
