/*
 * Deferred failure for a position that cannot be found; apply always throws
 * IllegalArgumentException with "Can't find position " and the position, the same text
 * CellPositionNotFoundError gives.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class PositionLookupError extends AbstractFunction0<Nothing$> implements Serializable {
   public final String position;

   public PositionLookupError(String position) {
      this.position = position;
   }

   @Override
   public final Nothing$ apply() {
      throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Can't find position ", ""}))
            .s(Predef$.MODULE$.genericWrapArray(new Object[]{this.position})));
   }
}
