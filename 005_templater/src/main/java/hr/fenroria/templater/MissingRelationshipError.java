/*
 * Fallback for findSheetPart when the workbook relationships hold no entry for the sheet's id.
 * Apply always throws IllegalArgumentException carrying the sheet name.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingRelationshipError extends AbstractFunction0<Nothing$> implements Serializable {
  private final String name;

  @Override
  public final Nothing$ apply() {
    throw new IllegalArgumentException((new StringBuilder()).append("Cant find relationship for ").append(this.name).toString());
  }

  public MissingRelationshipError(String name) {
    this.name = name;
  }
}
