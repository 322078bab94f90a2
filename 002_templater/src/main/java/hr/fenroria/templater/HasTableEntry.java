/*
 * A predicate that is true when the owner context buffer's lastName contains the given name.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasTableEntry extends AbstractFunction1<String, Object> implements Serializable {
  private final BindTableAction $outer;

  public final Object apply(String name) {
    // The buffer is reached through $outer.owner.context.
    return BoxesRunTime.boxToBoolean(this.$outer.owner.context.buffer.lastName.contains(name));
  }

  public HasTableEntry(BindTableAction $outer) {
    this.$outer = $outer;
  }
}
