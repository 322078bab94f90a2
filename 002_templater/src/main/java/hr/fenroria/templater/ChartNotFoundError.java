/*
 * Deferred failure for a chart that cannot be found: storing the name has no effect, and apply
 * never returns normally but throws IllegalArgumentException reading "Can't find chart " and the
 * name.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class ChartNotFoundError extends AbstractFunction0<Nothing$> implements Serializable {
   public final String name;

   public ChartNotFoundError(String name) {
      this.name = name;
   }

   @Override
   public final Nothing$ apply() {
      throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Can't find chart ", ""}))
            .s(Predef$.MODULE$.genericWrapArray(new Object[]{this.name})));
   }
}
