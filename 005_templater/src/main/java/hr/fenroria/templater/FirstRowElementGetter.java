/*
 * Gives the first element of a scope's rowNodes in Some when the scope requires a row, and None
 * otherwise.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

final class FirstRowElementGetter extends AbstractFunction1<ValueRenderer, Option<Element>> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    final ValueRenderer item = (ValueRenderer) v1;
    if (item.scope.rowRequired) {
      // rowNodes is read only on this branch, so scopes without rowRequired never touch it.
      return new Some(item.scope.rowNodes.getFirst());
    } else {
      return None$.MODULE$;
    }
  }
public FirstRowElementGetter() {}
}
