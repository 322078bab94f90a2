/*
 * Predicate that is true when a template cell's state has a table attached in rowOption,
 * separating table-bound cells from the rest.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasOptionalRef extends AbstractFunction1<TemplateCell, Object> implements Serializable {
  @Override
  public final Object apply(TemplateCell s) {
    return BoxesRunTime.boxToBoolean(s.cellState.rowOption.isDefined());
  }

  public HasOptionalRef() {}
}
