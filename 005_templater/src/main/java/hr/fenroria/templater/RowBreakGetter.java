/*
 * Returns the renderer scope's footerElement option exactly as stored, with no filtering or
 * default.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RowBreakGetter extends AbstractFunction1<ValueRenderer, Option<Element>> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    return ((ValueRenderer) v1).scope.footerElement;
  }
public RowBreakGetter() {}
}
