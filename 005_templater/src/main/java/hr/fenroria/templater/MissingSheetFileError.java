/*
 * Fallback passed to ElementUtil.orElse in findSheetElement. Applying it never returns: it always
 * throws IllegalArgumentException naming the sheet file that has no relationship.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingSheetFileError extends AbstractFunction0<Nothing$> implements Serializable {
  private final String fileName;

  @Override
  public final Nothing$ apply() {
    throw new IllegalArgumentException((new StringBuilder()).append("Can\'t find sheet file ").append(this.fileName).toString());
  }

  public MissingSheetFileError(String fileName) {
    this.fileName = fileName;
  }
}
