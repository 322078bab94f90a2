/*
 * Predicate that is true for elements carrying a sheetId attribute at all, whatever its value, so
 * sheet entries can be filtered before their ids are parsed.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasSheetIdFilter extends AbstractFunction1<Element, Object> implements Serializable {
  @Override
  public final Object apply(Element v1) {
    return BoxesRunTime.boxToBoolean(v1.hasAttribute("sheetId"));
  }

  public HasSheetIdFilter() {}
}
