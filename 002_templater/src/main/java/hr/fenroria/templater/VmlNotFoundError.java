/*
 * Deferred failure for a VML part that cannot be found; apply never yields a value but throws
 * IllegalArgumentException with "Unable to find vml: " followed by the name.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class VmlNotFoundError extends AbstractFunction0<Nothing$> implements Serializable {
   public final String name;

   public VmlNotFoundError(String name) {
      this.name = name;
   }

   @Override
   public final Nothing$ apply() {
      throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Unable to find vml: ", ""}))
            .s(Predef$.MODULE$.genericWrapArray(new Object[]{this.name})));
   }
}
