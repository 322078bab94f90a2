/*
 * Returns the integer index from an (index, element) pair, such as ElementList yields, boxed for
 * generic use. A null pair throws MatchError.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IndexExtractor extends AbstractFunction1<Tuple2<Object, Element>, Object> implements Serializable {
  @Override
  public final Object apply(final Tuple2<Object, Element> v1) {
    final Tuple2 tuple = (Tuple2) v1;
    if (tuple != null) {
      return BoxesRunTime.boxToInteger(tuple._1$mcI$sp());
    }
    throw new MatchError(tuple);
  }
public IndexExtractor() {}
}
