/*
 * Resolves an id to the "name" attribute of the element that findByName returns from the owning
 * BindTableAction's context buffer.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ResolveNameAttribute extends AbstractFunction1<String, String> implements Serializable {
  private final BindTableAction $outer;

  public final String apply(String id) {
    // The lookup goes through $outer.owner.context.
    return this.$outer.owner.context.buffer.findByName(id).getAttribute("name");
  }

  public ResolveNameAttribute(BindTableAction $outer) {
    this.$outer = $outer;
  }
}
