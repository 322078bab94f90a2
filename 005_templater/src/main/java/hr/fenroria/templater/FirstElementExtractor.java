/*
 * Takes the element half of an (element, renderer) pair, such as TableRowFinder produces, and
 * discards the renderer.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class FirstElementExtractor extends AbstractFunction1<Tuple2<Element, ValueRenderer>, Element> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    return (Element) ((Tuple2) v1)._1();
  }
public FirstElementExtractor() {}
}
