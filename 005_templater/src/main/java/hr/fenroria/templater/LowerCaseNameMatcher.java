/*
 * Predicate for case-insensitive sheet lookup. It lowercases an element's name attribute and
 * compares it with checkName, which must already be lowercase, as findSheetElementByName ensures.
 * A checkName with uppercase letters never matches.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class LowerCaseNameMatcher extends AbstractFunction1<Element, Object> implements Serializable {
  private final String checkName;

  @Override
  public final Object apply(Element v1) {
    Element elem = v1;
    String lowerName = elem.getAttribute("name").toLowerCase();
    String expected = this.checkName;
    return BoxesRunTime.boxToBoolean(lowerName == null ? expected == null : lowerName.equals(expected));
  }

  public LowerCaseNameMatcher(String checkName) {
    this.checkName = checkName;
  }
}
