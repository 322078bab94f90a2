/*
 * Maps a name to the "name" attribute of the element that findByName finds in the owning
 * RowCollectionAdder's context buffer.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ResolveTableNameAttribute extends AbstractFunction1<String, String> implements Serializable {
  private final RowCollectionAdder $outer;

  public final String apply(String name) {
    return this.$outer.context.buffer.findByName(name).getAttribute("name");
  }

  public ResolveTableNameAttribute(RowCollectionAdder $outer) {
    this.$outer = $outer;
  }
}
