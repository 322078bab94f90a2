/*
 * Defines a no-argument function that always throws IllegalArgumentException naming the part that
 * could not be found.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class PartNotFound extends AbstractFunction0<Nothing$> implements Serializable {
   public final String partName;

   @Override
   public final Nothing$ apply() {
      // The message is the fixed prefix "Can't find part " followed directly by the public
      // partName field.
      throw new IllegalArgumentException((new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Can't find part ", ""}))).s(Predef$.MODULE$.genericWrapArray(new Object[]{this.partName})));
   }

   public PartNotFound(String partName) {
      this.partName = partName;
   }
}
