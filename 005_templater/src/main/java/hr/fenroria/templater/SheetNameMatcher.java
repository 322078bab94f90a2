/*
 * Predicate that is true when a sheet element's name attribute equals sheetName exactly, case
 * included. getSheetIndex uses it, whereas findSheetPart's lookup ignores case, so the two can
 * disagree about the same name.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetNameMatcher extends AbstractFunction1<Element, Object> implements Serializable {
  private final String sheetName;

  @Override
  public final Object apply(Element v1) {
    Element sheet = v1;
    String attribute = sheet.getAttribute("name");
    String expected = this.sheetName;
    return BoxesRunTime.boxToBoolean(attribute == null ? expected == null : attribute.equals(expected));
  }

  public SheetNameMatcher(String sheetName) {
    this.sheetName = sheetName;
  }
}
