/*
 * Fallback for findWorkbook when no part matches; apply always throws IllegalArgumentException and
 * never returns.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingWorkbookError extends AbstractFunction0<Nothing$> implements Serializable {
  @Override
  public final Nothing$ apply() {
    throw new IllegalArgumentException("Can\'t find workbook");
  }

  public MissingWorkbookError() {}
}
