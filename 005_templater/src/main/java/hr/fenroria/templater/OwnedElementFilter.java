/*
 * Keeps only (renderer, isMain, element) triples whose element has an owner document, meaning
 * getOwnerDocument is non-null.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple3;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class OwnedElementFilter extends AbstractFunction1<Tuple3<ValueRenderer, Object, Element>, Object> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    final Tuple3 tuple = (Tuple3) v1;
    // A null triple is not filtered out; it throws MatchError.
    if (tuple != null) {
      return BoxesRunTime.boxToBoolean((((Node) tuple._3()).getOwnerDocument() != null));
    } else {
      throw new MatchError(tuple);
    }
  }
public OwnedElementFilter() {}
}
