/*
 * Predicate over elements that delegates to ContentTypes2.isContentElement, boxing the answer so
 * it can filter Scala collections of elements.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ElementKindFilter extends AbstractFunction1<Element, Object> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    final Element element = (Element) v1;
    return BoxesRunTime.boxToBoolean(ContentTypes2$.MODULE$.isContentElement(element));
  }
public ElementKindFilter() {}
}
