/*
 * Predicate over renderers that is true only when hasOption reports the "no-repeat" option, boxed
 * for use in Scala filters.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NoRepeatRowFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    return BoxesRunTime.boxToBoolean(((ValueRenderer) v1).hasOption("no-repeat"));
  }
public NoRepeatRowFilter() {}
}
