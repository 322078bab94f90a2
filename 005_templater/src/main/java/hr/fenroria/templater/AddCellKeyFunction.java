/*
 * Adds each cell's context key to a shared HashSet and returns whether the key was new. Used as a
 * filter, it keeps only the first cell seen for each key.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AddCellKeyFunction extends AbstractFunction1<TemplateCell, Object> implements Serializable {
   private final HashSet seen$1;

   @Override
   public final Object apply(TemplateCell c) {
      return BoxesRunTime.boxToBoolean(this.seen$1.add(c.context.key));
   }

   public AddCellKeyFunction(HashSet seen$1) {
      this.seen$1 = seen$1;
   }
}
