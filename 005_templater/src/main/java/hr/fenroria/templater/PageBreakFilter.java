/*
 * Predicate true only for renderers whose hasOption reports the "page-break" option, boxed for
 * Scala filters.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PageBreakFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    return BoxesRunTime.boxToBoolean(((ValueRenderer) v1).hasOption("page-break"));
  }
public PageBreakFilter() {}
}
