/*
 * Predicate that is true when a template cell is bound to exactly this table object; rowOption
 * must be defined, because get on an empty option throws.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TableMatch extends AbstractFunction1<TemplateCell, Object> implements Serializable {
  private final RowInfo table;

  @Override
  public final Object apply(TemplateCell s) {
    return BoxesRunTime.boxToBoolean(s.cellState.rowOption.get() == table);
  }

  public TableMatch(RowInfo table) {
    super();
    this.table = table;
  }
}
