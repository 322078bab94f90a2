/*
 * Takes a table key and, when the optional element held here is present, sets that element's
 * "name" attribute to the table's display name through a NameAttributeSetter. An empty Option
 * writes nothing.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final  class NameAttributeUpdater extends AbstractFunction1<String, BoxedUnit>
    implements Serializable {
  public final void applyName(final String key) {
    final Option target = this.element;
    final NameAttributeSetter setter = new NameAttributeSetter(this, key);
    if (!target.isEmpty()) {
      setter.setNameAttribute((Element) target.get());
    }
  }
  @Override
  public final Object apply(Object v1) {
    applyName((String)v1);
    return BoxedUnit.UNIT;
  }

  public NameAttributeUpdater(SheetContext context, Option element) {
    if (context == null) {
      throw new NullPointerException();
    } else {
    this.context = context;
    this.element = element;
    }
  }
  /**
   * Package-visible because NameAttributeSetter reads the tables map through this field.
   */
  final SheetContext context;
  private final Option element;
}
