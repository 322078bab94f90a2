/*
 * Predicate for Scala collection searches that is true when an element's name attribute equals the
 * given name exactly, case included; the result is boxed to a Boolean as AbstractFunction1
 * requires.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetNameMatcher2 extends AbstractFunction1<Element, Object> implements Serializable {
  private final String name;

  @Override
  public final Object apply(Object v1) {
    Element elem = (Element)v1;
    String attribute = elem.getAttribute("name");
    String expected = this.name;
    return BoxesRunTime.boxToBoolean(attribute == null ? expected == null : attribute.equals(expected));
  }

  public SheetNameMatcher2(String name) {
    this.name = name;
  }
}
