/*
 * Deferred failure for a cell position that cannot be found; construction only stores the
 * position, and apply throws IllegalArgumentException with "Can't find position " plus that text.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class CellPositionNotFoundError extends AbstractFunction0<Nothing$> implements Serializable {
   public final String position;

   public CellPositionNotFoundError(String position) {
      this.position = position;
   }

   @Override
   public final Nothing$ apply() {
      // The declared Nothing$ result is never produced, since apply always leaves by throwing.
      throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Can't find position ", ""}))
            .s(Predef$.MODULE$.genericWrapArray(new Object[]{this.position})));
   }
}
