/*
 * Adapts the predicate at context.captured.outer.mapper into a Scala String-to-Boolean function,
 * boxing the test result for the erased apply signature; a null context throws at construction.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final  class ReferencePredicate extends AbstractFunction1<String, Object>
    implements Serializable {
  @Override
  public final Object apply(Object v1) {
    final String name = (String)v1;
    return BoxesRunTime.boxToBoolean(context.captured.outer.mapper.predicate.test(name));
  }

  public ReferencePredicate(ReferenceContext context) {
    if (context == null) {
      throw new NullPointerException();
    } else {
    this.context = context;
    }
  }
  private final ReferenceContext context;
}
