/*
 * Predicate that drops every ValueBinder from the handler list, so fallback dispatch never reaches
 * a binder, including the one asking.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NotValueBinderFilter extends AbstractFunction1<FillHandler, Object> implements
    Serializable {

  @Override
  public final Object apply(FillHandler handler) {
    return BoxesRunTime.boxToBoolean(!(handler instanceof ValueBinder));
  }

}
