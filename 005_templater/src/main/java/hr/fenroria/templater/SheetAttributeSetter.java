/*
 * Writes a sheet name into an element's "sheet" attribute after passing it through the rename
 * method of context.captured.mapper, together with the names and values sheet mappers. All three
 * are read through the owning SheetNameApplier's context, so the applier must be non-null.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final  class SheetAttributeSetter extends AbstractFunction1<Element, BoxedUnit>
    implements Serializable {
  public final void setSheetAttribute(final Element element) {
    // Both the names and values sheet mappers are handed to rename; how they combine is decided
    // there.
    element.setAttribute("sheet", applier.context.captured.mapper.rename(sheetName, applier.context.names.sheetMapper, applier.context.values.sheetMapper));
  }
  @Override
  public final Object apply(Object v1) {
    setSheetAttribute((Element)v1);
    return BoxedUnit.UNIT;
  }

  public SheetAttributeSetter(SheetNameApplier applier, String sheetName) {
    if (applier == null) {
      throw new NullPointerException();
    } else {
    this.applier = applier;
    this.sheetName = sheetName;
    }
  }
  private final SheetNameApplier applier;
  private final String sheetName;
}
