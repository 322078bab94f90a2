/*
 * Takes a sheet name and, when the optional element given at construction is present, writes the
 * renamed value into its "sheet" attribute through a SheetAttributeSetter built for that name.
 * With an empty Option, apply writes nothing.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final  class SheetNameApplier extends AbstractFunction1<String, BoxedUnit>
    implements Serializable {
  public final void applyName(final String sheetName) {
    final Option element = this.sheetElement;
    final SheetAttributeSetter setter = new SheetAttributeSetter(this, sheetName);
    if (!element.isEmpty()) {
      setter.setSheetAttribute((Element) element.get());
    }
  }
  @Override
  public final Object apply(Object v1) {
    applyName((String)v1);
    return BoxedUnit.UNIT;
  }

  public SheetNameApplier(SheetContext context, Option sheetElement) {
    if (context == null) {
      throw new NullPointerException();
    } else {
    this.context = context;
    this.sheetElement = sheetElement;
    }
  }
  /**
   * Package-visible because SheetAttributeSetter reaches the mapper and sheet mappers through this
   * field.
   */
  final SheetContext context;
  private final Option sheetElement;
}
