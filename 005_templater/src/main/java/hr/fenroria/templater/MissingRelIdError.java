/*
 * Fallback for findSheetElement when no sheet entry carries the relationship id. Apply always
 * throws IllegalArgumentException, with a message holding the attribute name followed by the id.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingRelIdError extends AbstractFunction0<Nothing$> implements Serializable {
  private final String relId;

  @Override
  public final Nothing$ apply() {
    throw new IllegalArgumentException((new StringBuilder()).append("Can\'t find attribute ").append(DocxXmlUtils.INSTANCE.relIdAttribute).append(this.relId).toString());
  }

  public MissingRelIdError(String relId) {
    this.relId = relId;
  }
}
