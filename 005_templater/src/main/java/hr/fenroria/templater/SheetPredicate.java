/*
 * Adapts the predicate at context.captured.outer.mapper into a boxed Scala String-to-Boolean
 * function for names from a NameContext; a null context throws at construction.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final  class SheetPredicate extends AbstractFunction1<String, Object>
    implements Serializable {
  @Override
  public final Object apply(Object v1) {
    final String name = (String)v1;
    return BoxesRunTime.boxToBoolean(context.captured.outer.mapper.predicate.test(name));
  }

  public SheetPredicate(NameContext context) {
    if (context == null) {
      throw new NullPointerException();
    } else {
    this.context = context;
    }
  }
  private final NameContext context;
}
