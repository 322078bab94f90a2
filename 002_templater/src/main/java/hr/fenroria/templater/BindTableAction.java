/*
 * Applied to each TableWriter, it loads the writer's columns from the owner's context rows. It
 * passes ResolveNameAttribute to map ids to names and HasTableEntry to test names. Both helpers
 * receive this action and read owner through it.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class BindTableAction extends AbstractFunction1<TableWriter, BoxedUnit> implements Serializable {
  /**
   * This field is public because the helper functions reach the context through it.
   */
  public final RelationshipResolver owner;

  public final Object apply(Object value) {
    TableWriter writer = (TableWriter) value;
    writer.loadColumns(this.owner.context.rows, new ResolveNameAttribute(this), new HasTableEntry(this));
    return BoxedUnit.UNIT;
  }

  public BindTableAction(RelationshipResolver owner) {
    this.owner = owner;
  }
}
