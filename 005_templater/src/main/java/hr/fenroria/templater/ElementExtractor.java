/*
 * Returns the element half of an (index, element) pair and pairs with IndexExtractor. A null pair
 * throws MatchError rather than giving null.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class ElementExtractor extends AbstractFunction1<Tuple2<Object, Element>, Element> implements Serializable {
  @Override
  public final Element apply(final Tuple2<Object, Element> v1) {
    final Tuple2 tuple = (Tuple2) v1;
    if (tuple != null) {
      return (Element) tuple._2();
    }
    throw new MatchError(tuple);
  }
public ElementExtractor() {}
}
