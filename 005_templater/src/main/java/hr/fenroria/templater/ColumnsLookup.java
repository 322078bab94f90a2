/*
 * Binds a sheet so a name resolves, through the renderer's collectCells, to the template fields on
 * that sheet. A null outer processor is rejected when constructed.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ColumnsLookup extends AbstractFunction1<String, TemplateField[]> implements Serializable {
  private final SheetProcessor outer;
  private final DocumentSource sheet;

  @Override
  public final TemplateField[] apply(String s) {
    return outer.xmlTemplater.renderer.collectCells(sheet, s);
  }

  public ColumnsLookup(SheetProcessor outer, DocumentSource sheet) {
    super();
    if (null == outer) {
      throw new NullPointerException();
    } else {
      this.outer = outer;
      this.sheet = sheet;
    }
  }
}
