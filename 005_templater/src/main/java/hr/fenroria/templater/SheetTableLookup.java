/*
 * Binds a sheet to the renderer's findRowByRef, so a reference string resolves to the table on
 * that sheet, if any. A null outer processor is rejected with NullPointerException.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SheetTableLookup extends AbstractFunction1<String, Option<RowInfo>> implements Serializable {
  private final SheetProcessor outer;
  private final DocumentSource sheet;

  @Override
  public final Option<RowInfo> apply(String f) {
    return outer.xmlTemplater.renderer.findRowByRef(sheet, f);
  }

  public SheetTableLookup(SheetProcessor outer, DocumentSource sheet) {
    super();
    if (null == outer) {
      throw new NullPointerException();
    } else {
      this.outer = outer;
      this.sheet = sheet;
    }
  }
}
