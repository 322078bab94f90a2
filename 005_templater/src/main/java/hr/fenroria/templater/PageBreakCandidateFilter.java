/*
 * Predicate true only for renderers whose scope repeats and which have not yet pushed a name; all
 * others are rejected.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PageBreakCandidateFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    final ValueRenderer item = (ValueRenderer) v1;
    return BoxesRunTime.boxToBoolean((item.scope.repeating && !item.nameStackPushed));
  }
public PageBreakCandidateFilter() {}
}
