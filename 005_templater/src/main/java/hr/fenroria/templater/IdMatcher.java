/*
 * Predicate that is true when an element's Id attribute equals the given id exactly, as for
 * relationship entries. The comparison is case-sensitive and the result is a boxed Boolean.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IdMatcher extends AbstractFunction1<Element, Object> implements Serializable {
  private final String id;

  @Override
  public final Object apply(Element v1) {
    Element elem = v1;
    String attribute = elem.getAttribute("Id");
    String expected = this.id;
    return BoxesRunTime.boxToBoolean(attribute == null ? expected == null : attribute.equals(expected));
  }

  public IdMatcher(String id) {
    this.id = id;
  }
}
