/*
 * Sets an element's "name" attribute to the displayName of the TableInfo stored under key in the
 * updater's context.tables. The lookup happens when the setter runs, so the table must already be
 * registered under that key.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final  class NameAttributeSetter extends AbstractFunction1<Element, BoxedUnit>
    implements Serializable {
  public final void setNameAttribute(final Element element) {
    element.setAttribute("name", ((SheetTable.TableInfo)updater.context.tables.get(key)).displayName);
  }
  @Override
  public final Object apply(Object v1) {
    setNameAttribute((Element)v1);
    return BoxedUnit.UNIT;
  }

  public NameAttributeSetter(NameAttributeUpdater updater, String key) {
    if (updater == null) {
      throw new NullPointerException();
    } else {
    this.updater = updater;
    this.key = key;
    }
  }
  private final NameAttributeUpdater updater;
  private final String key;
}
